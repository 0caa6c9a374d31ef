/*
 * Runs a fixed sequence of M3G rendering tests on a full-screen GameCanvas, records each result as
 * a string through JBenchmarkHD.put, then hands over to the MIDlet's result form. run() walks a
 * stage counter: each even stage below 16 shows a progress screen, releases the previous scene and
 * calls a setup method that loads a scene and prepares its meshes and textures, and the following
 * odd stage uses that scene. Quality stages render once into an off-screen image and compare
 * pixels with a software reference from sampleFilteredColor, while speed stages render one frame
 * per loop pass until a time limit and turn the frame count into a rate. Setup and render methods
 * share state through the world, objects, mesh, group, texture and testImage fields, and
 * releaseResources clears them between tests. A failed setup records -1 with the error text and
 * skips its render stage, and the last stage renders a screenshot from the still-loaded gaming
 * scene.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.World;

/**
 * run() drives the whole test sequence; one pass of its loop handles one stage, or one frame of a
 * timed stage.
 */
public class BenchmarkCanvas
  extends GameCanvas
  implements Runnable
{
  /**
   * Polled at the top of every pass of run's loop, so a stop takes effect between frames or
   * stages: resources are released, the MIDlet is notified and run returns before results are
   * marked available.
   */
  public boolean stopRequested = false;
  /**
   * Holds one canvas-sized frame of the gaming scene after createScreenshot succeeds, and is set
   * back to null if that rendering throws.
   */
  public Image screenshot = null;
  /**
   * Per-channel absolute difference that still counts as a match in the quality tests; the start
   * value 1 stays in place when the display reports fewer than 256 colours.
   */
  private float threshold = 1.0F;
  
  /**
   * Frames drawn in the current timed test; every setup method resets it, and the timed stages
   * turn it into their stored result.
   */
  private long frameCount;
  
  /**
   * Wall-clock milliseconds taken at the end of setup, after loading and any garbage collection,
   * so scene loading is not part of the measured time.
   */
  private long startTime;
  
  /**
   * Milliseconds since startTime, refreshed after each frame; the timed stages stop once it
   * reaches their limit, and the gaming frame also passes it to animate.
   */
  private long elapsedTime;
  
  /**
   * Index of the next step in run's switch; values 0 to 16 are stages and 17 ends the loop.
   */
  private int stage = 0;
  public boolean initialized = false;
  
  /**
   * Read from the Graphics3D properties in initialize; the trilinear setup refuses to run without
   * it.
   */
  private boolean mipmapSupported = false;
  /**
   * Set true only by renderBilinearTest when its quality reaches 90, so the trilinear setup fails
   * unless the bilinear stage ran and passed first.
   */
  private boolean bilinearSupported = false;
  /**
   * Read in initialize; the perspective setup throws when it is false.
   */
  private boolean perspectiveSupported = false;
  /**
   * Read in initialize; the fill rate setup needs at least two because its meshes use textures on
   * units 0 and 1.
   */
  private int textureUnits = 1;
  
  private Display display;
  
  private Graphics3D graphics3D;
  private Graphics graphics;
  /**
   * Default font height plus one pixel; showProgress adds three more pixels and uses the sum as
   * the gap between its three text lines.
   */
  private int fontHeight = Font.getDefaultFont().getHeight() + 1;
  
  /**
   * Root objects from the most recent loadScene; findObject searches these, and every setup method
   * takes the World from index 0.
   */
  private Object3D[] objects;
  private World world;
  private Group group;
  private Camera camera;
  private Mesh mesh;
  private Image testImage;
  private Texture2D texture0;
  private Texture2D texture1;
  private Texture2D texture2;
  private Texture2D texture3;
  private Background background;
  private JBenchmarkHD midlet;
  /**
   * Cleared only when run completes all stages, just before the results are shown.
   */
  public boolean running = true;
  private Random random;
  
  /**
   * Records the canvas size before full-screen mode is set, wires the MIDlet's exit command and
   * listener, takes the canvas Graphics and the Graphics3D singleton, and prepares the black
   * background that some scenes use. initialize runs last because resetViewport inside it needs
   * graphics and graphics3D already set.
   */
  public BenchmarkCanvas(JBenchmarkHD midlet)
  {
    super(false);
    this.midlet = midlet;
    display = midlet.display;
    JBenchmarkHD.put("midp_canvas_width", "" + getWidth());
    JBenchmarkHD.put("midp_canvas_height", "" + getHeight());
    addCommand(midlet.exitCommand);
    setCommandListener(midlet);
    graphics = getGraphics();
    graphics3D = Graphics3D.getInstance();
    background = new Background();
    // opaque black
    background.setColor(0xFF000000);
    
    initialize();
  }
  
  /**
   * Paints a white screen with "Initialising", the test name in bold and "Please wait!" around
   * mid-height, then flushes it; each call also reapplies full-screen mode and the viewport so
   * later rendering fills the current canvas size.
   */
  private void showProgress(String testName)
  {
    // Fetched again only when unset, since everything below draws through this field.
    if (graphics == null) {
      graphics = getGraphics();
    }
    setFullScreenMode(true);
    resetViewport();
    // Restores a full-canvas clip if an earlier draw narrowed it; resetViewport has just set the
    // same clip, so this is a second guard.
    if (graphics.getClipHeight() != getHeight()) {
      graphics.setClip(0, 0, getWidth(), getHeight());
    }
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    graphics.setColor(0, 0, 0);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString("Initialising", getWidth() / 2, 
      getHeight() / 2 - fontHeight - 3, Graphics.TOP | Graphics.HCENTER);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    graphics.drawString(testName, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString("Please wait!", getWidth() / 2, getHeight() / 2 + fontHeight + 3, 
      Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(255, 255, 255);
    flushGraphics();
  }
  
  /**
   * Reads capability flags from Graphics3D.getProperties, whose values the casts expect to be
   * Boolean and Integer, and resets counters and stage to 0, so a later call restarts run's
   * sequence from the first test. Full-screen mode is set before resetViewport so the viewport
   * uses the final canvas size.
   */
  public void initialize()
  {
    Hashtable properties = Graphics3D.getProperties();
    mipmapSupported = ((Boolean)properties.get("supportMipmapping")).booleanValue();
    perspectiveSupported = 
      ((Boolean)properties.get("supportPerspectiveCorrection")).booleanValue();
    textureUnits = ((Integer)properties.get("numTextureUnits")).intValue();
    
    frameCount = 0L;
    elapsedTime = 0L;
    stage = 0;
    setFullScreenMode(true);
    
    resetViewport();
    updateThreshold();
    
    initialized = true;
  }
  
  // Colour tolerance used when comparing rendered pixels, based on the display's colour depth
  private void updateThreshold()
  {
    // The nested tests keep the tolerance of the largest bound reached: 256 colours give 32, 4096
    // give 16, 32768 give 8, 262144 give 4, 2097152 give 2, and only exactly 16777216 gives 1.
    // Example: a 65536-colour display passes the 32768 test but not 262144, so threshold becomes
    // 8.
    int colors = display.numColors();
    if (colors >= 256)
    {
      threshold = 32.0F;
      if (colors >= 4096)
      {
        threshold = 16.0F;
        if (colors >= 32768)
        {
          threshold = 8.0F;
          if (colors >= 262144)
          {
            threshold = 4.0F;
            if (colors >= 2097152)
            {
              threshold = 2.0F;
              if (colors == 16777216) {
                threshold = 1.0F;
              }
            }
          }
        }
      }
    }
  }
  
  private void updateCamera()
  {
    // Does nothing while world is null, as before the first scene loads or after releaseResources.
    if (world != null)
    {
      float[] projection = new float[4];
      
      camera = world.getActiveCamera();
      // For a perspective camera the array holds field of view, aspect, near and far; only the
      // aspect is replaced, with width over height in float division, so a 240 by 320 canvas gives
      // 0.75.
      camera.getProjection(projection);
      camera.setPerspective(projection[0], 
        (float)getWidth() / getHeight(), projection[2], 
        projection[3]);
    }
  }
  
  /**
   * Matches camera aspect, 2D clip and 3D viewport to the whole canvas; showProgress calls it
   * after switching to full-screen so a size change reaches all three.
   */
  private void resetViewport()
  {
    updateCamera();
    graphics.setClip(0, 0, getWidth(), getHeight());
    graphics3D.setViewport(0, 0, getWidth(), getHeight());
  }
  
  /**
   * Prepares the smooth triangle test on the car scene: both meshes lose their unit 0 texture
   * coordinates and texture and get random per-vertex colours instead, so renderTriangleFrame
   * draws untextured, colour-shaded triangles. The group found here is what each frame rotates.
   */
  private void setupTriangleTest()
    throws Exception
  {
    loadScene("/JBenchmarkHD/texturedcar2.m3g");
    // The cast throws if the first loaded root is not a World; run catches that as a setup failure
    // and records -1.
    world = ((World)objects[0]);
    world.setBackground(background);
    updateCamera();
    
    group = ((Group)findObject(90019));
    Mesh mesh1 = (Mesh)findObject(140011);
    Mesh mesh2 = (Mesh)findObject(140018);
    
    // Null texture coordinates for unit 0 remove them from the vertex buffer, and the texture is
    // cleared from the appearance to match.
    mesh1.getVertexBuffer().setTexCoords(0, null, 1.0F, null);
    mesh2.getVertexBuffer().setTexCoords(0, null, 1.0F, null);
    
    mesh1.getAppearance(0).setTexture(0, null);
    mesh2.getAppearance(0).setTexture(0, null);
    
    // Three byte-sized colour components per vertex; VertexBuffer.setColors rejects an array whose
    // vertex count differs from the buffer's other arrays, so 5076 and 328 have to equal the
    // vertex counts of these two meshes.
    VertexArray colors1 = new VertexArray(5076, 3, 1);
    byte[] color = new byte[3];
    random = new Random();
    
    for (int i = 0; i < 5076; i++)
    {
      // Masking with 0xFF keeps the low byte of each random int, and M3G reads colour bytes as
      // unsigned values from 0 to 255.
      color[0] = ((byte)(random.nextInt() & 0xFF));
      color[1] = ((byte)(random.nextInt() & 0xFF));
      color[2] = ((byte)(random.nextInt() & 0xFF));
      colors1.set(i, 1, color);
    }
    mesh1.getVertexBuffer().setColors(colors1);
    
    VertexArray colors2 = new VertexArray(328, 3, 1);
    for (int j = 0; j < 328; j++)
    {
      color[0] = ((byte)(random.nextInt() & 0xFF));
      color[1] = ((byte)(random.nextInt() & 0xFF));
      color[2] = ((byte)(random.nextInt() & 0xFF));
      colors2.set(j, 1, color);
    }
    mesh2.getVertexBuffer().setColors(colors2);
    
	// Local references are dropped before System.gc, so only the vertex buffers' own references
	// keep these arrays reachable.
	colors2 = null;
	colors1 = null;
    
    System.gc();
    
    // Timing starts only now, after the collection, so none of the setup cost counts toward the
    // first frames.
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Builds the fill rate scene from two meshes, each textured on two units and blended additively,
   * and throws at once when fewer than two units exist. The four textures are kept in fields
   * because renderTexelFrame rotates each of them every frame.
   */
  private void setupTexelTest()
    throws Exception
  {
    if (textureUnits < 2) {
      throw new Exception("At least 2 texture units required.");
    }
    loadScene("/JBenchmarkHD/texel.m3g");
    world = ((World)objects[0]);
    world.setBackground(background);
    
    int texWidth = 256;
    
    // Four vertices of two 16-bit coordinates each; the corners are plus or minus half the canvas
    // size in pixels, and the 1/256 scale turns them into texture units, so a 240-pixel-wide
    // canvas gives u from -120/256 to 120/256, about -0.47 to 0.47.
    VertexArray texCoords = new VertexArray(4, 2, 2);
    short[] coords = new short[8];
    short halfWidth = (short)(getWidth() / 2);
    short halfHeight = (short)(getHeight() / 2);
    coords[0] = ((short)-halfWidth);coords[1] = ((short)-halfHeight);
    coords[2] = halfWidth;coords[3] = ((short)-halfHeight);
    coords[4] = ((short)-halfWidth);coords[5] = halfHeight;
    coords[6] = halfWidth;coords[7] = halfHeight;
    texCoords.set(0, 4, coords);
    
    mesh = ((Mesh)findObject(140014));
    // This mesh adds onto what lies beneath.
    mesh.getAppearance(0).getCompositingMode().setBlending(CompositingMode.ALPHA_ADD);
    mesh.getVertexBuffer().setTexCoords(0, texCoords, 
      1.0F / texWidth, null);
    mesh.getVertexBuffer().setTexCoords(1, texCoords, 
      1.0F / texWidth, null);
    
    texture0 = mesh.getAppearance(0).getTexture(0);
    texture1 = mesh.getAppearance(0).getTexture(1);
    
    // Pattern 0 gives a blue checkerboard gradient and pattern 2 a red and green one; each image
    // is shared by both meshes.
    Image2D image1 = createPatternImage(texWidth, texWidth, 0);
    Image2D image2 = createPatternImage(texWidth, texWidth, 2);
    
    texture0.setImage(image1);
    texture1.setImage(image2);
    
    // The second mesh reuses the same coordinate array and images, so both meshes cover the same
    // texture area while their textures rotate at their own speeds.
    mesh = ((Mesh)findObject(140025));
    mesh.getVertexBuffer().setTexCoords(0, texCoords, 
      1.0F / texWidth, null);
    mesh.getVertexBuffer().setTexCoords(1, texCoords, 
      1.0F / texWidth, null);
    
    texture2 = mesh.getAppearance(0).getTexture(0);
    texture3 = mesh.getAppearance(0).getTexture(1);
    
    texture2.setImage(image1);
    texture3.setImage(image2);
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Loads the gaming map, turns off drawing of mesh 100, and gives all four meshes replace-mode
   * textures and alpha blending before fixing the camera aspect. Unlike the triangle tests it sets
   * no background on the world.
   */
  private void setupGamingTest()
    throws Exception
  {
    loadScene("/JBenchmarkHD/map.m3g");
    world = ((World)objects[0]);
    
    CompositingMode compositingMode = new CompositingMode();
    // This one instance is shared by all four meshes, so a change to it affects all of them.
    compositingMode.setBlending(CompositingMode.ALPHA);
    
    Mesh mesh1 = (Mesh)findObject(100);
    mesh1.setRenderingEnable(false);
    // The texel colour replaces the lit colour.
    mesh1.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
    mesh1.getAppearance(0).setCompositingMode(compositingMode);
    
    Mesh mesh2 = (Mesh)findObject(101);
    mesh2.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
    mesh2.getAppearance(0).setCompositingMode(compositingMode);
    
    Mesh mesh3 = (Mesh)findObject(102);
    mesh3.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
    mesh3.getAppearance(0).setCompositingMode(compositingMode);
    
    Mesh mesh4 = (Mesh)findObject(103);
    mesh4.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
    mesh4.getAppearance(0).setCompositingMode(compositingMode);
    
    // The aspect is fixed after loading because the loaded camera carries its own.
    updateCamera();
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Replaces the texture image of mesh 140010 in the filter scene with a 4 by 4 random image and
   * keeps that image in testImage, which renderBilinearTest reads as its reference. Filtering
   * stays as the scene file sets it; the texture sizes here and in the other filter tests are
   * powers of two, as Texture2D requires.
   */
  private void setupBilinearTest()
    throws Exception
  {
    loadScene("/JBenchmarkHD/filter.m3g");
    world = ((World)objects[0]);
    
    mesh = ((Mesh)findObject(140010));
    testImage = createRandomImage(4, 4);
    
    mesh.getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGB, testImage));
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Reuses the filter scene with a 128 by 128 random texture. Both checks come before loading, and
   * since bilinearSupported is set only by the bilinear stage, this stage depends on running after
   * it.
   */
  private void setupTrilinearTest()
    throws Exception
  {
    if (!mipmapSupported) {
      throw new Exception("Mipmaps support required.");
    }
    if (!bilinearSupported) {
      throw new Exception("Bilinear filter support required.");
    }
    loadScene("/JBenchmarkHD/filter.m3g");
    world = ((World)objects[0]);
    
    mesh = ((Mesh)findObject(140010));
    testImage = createRandomImage(128, 128);
    // A new Texture2D replaces the scene's texture so its filtering and blending are set here
    // rather than taken from the file.
    Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, testImage));
    // Linear both between and within levels, i.e. trilinear filtering.
    texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
    // With replace blending the drawn colour is the texel colour alone, which is what the software
    // reference computes.
    texture.setBlending(Texture2D.FUNC_REPLACE);
    mesh.getAppearance(0).setTexture(0, texture);
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Loads the perspective scene and gives mesh 140010 a 64 by 64 random texture, kept in testImage
   * for renderPerspectiveTest; fails early when perspective correction is not reported.
   */
  private void setupPerspectiveTest()
    throws Exception
  {
    if (!perspectiveSupported) {
      throw new Exception("Perspective support required.");
    }
    loadScene("/JBenchmarkHD/perspective.m3g");
    world = ((World)objects[0]);
    
    mesh = ((Mesh)findObject(140010));
    testImage = createRandomImage(64, 64);
    
    mesh.getAppearance(0).getTexture(0).setImage(new Image2D(Image2D.RGB, 
      testImage));
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Only loads the scene; renderZBufferTest uses it as loaded, with no camera or background
   * changes.
   */
  private void setupZBufferTest()
    throws Exception
  {
    loadScene("/JBenchmarkHD/zbufferbaked.m3g");
    world = ((World)objects[0]);
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Same scene as the smooth triangle test, with its textures left in place; only the group is
   * needed, since each frame just rotates it.
   */
  private void setupTexturedTriangleTest()
    throws Exception
  {
    loadScene("/JBenchmarkHD/texturedcar2.m3g");
    world = ((World)objects[0]);
    world.setBackground(background);
    updateCamera();
    
    group = ((Group)findObject(90019));
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  /**
   * Renders the filter scene once into a 128 by 128 image, shows it for five seconds, then grades
   * every pixel against sampleFilteredColor and draws the reference image in the same spot with
   * the score. The score is stored under "bilinear" and, at 90 or more, enables the trilinear
   * test.
   */
  private void renderBilinearTest(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    // A fixed-size off-screen target keeps the pixel count and the sampling footprint independent
    // of the canvas size.
    Image image = Image.createImage(128, 128);
    Graphics imageGraphics = image.getGraphics();
    
    graphics3D.bindTarget(imageGraphics);
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    int width = image.getWidth();
    int height = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - width / 2, 
      getHeight() / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
    flushGraphics();
    try
    {
      // The pause keeps the rendered image on screen; an interruption just ends it early.
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
    
    int[] source = null;
    int[] rendered = null;
    
    int sourceWidth = testImage.getWidth();
    int sourceHeight = testImage.getHeight();
    source = new int[sourceWidth * sourceHeight];
    testImage.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
    
    rendered = new int[width * height];
    image.getRGB(rendered, 0, width, 0, 0, width, height);
    // Each mismatched pixel adds between 0 and 1, and each matching pixel adds nothing.
    float errorSum = 0.0F;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
      {
        // Reference colour at this pixel's centre, filtered bilinearly within the base level only.
        // The on-screen width stands in for the texture footprint.
        int expected = sampleFilteredColor((x + 0.5F) / width, (y + 0.5F) / height, width, 0, 
          source, sourceWidth, sourceHeight, Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
        float blue = expected & 0xFF;
        float green = (expected & 0xFF00) >> 8;
        float red = (expected & 0xFF0000) >> 16;
        // Reference row y is compared with rendered row height - 1 - y, so rows are matched counting
        // from the bottom.
        blue = Math.abs(blue - (rendered[((height - 1 - y) * width + x)] & 0xFF));
        green = Math.abs(green - ((rendered[((height - 1 - y) * width + x)] & 0xFF00) >> 8));
        red = Math.abs(red - 
          ((rendered[((height - 1 - y) * width + x)] & 0xFF0000) >> 16));
        // A pixel counts as matching only when all three channel differences are under threshold;
        // otherwise every difference counts, even small ones.
        if ((red < threshold) && (green < threshold) && 
          (blue < threshold))
        {
          red = 0.0F;
          green = 0.0F;
          blue = 0.0F;
        }
        if ((red > 0.0F) || (green > 0.0F) || (blue > 0.0F)) {
          // The error is one minus the product of the per-channel likenesses. Example: red off by
          // 51 with the other channels exact gives 1 - 0.8 = 0.2; all three off by 255 gives 1.
          errorSum += 1.0F - 
            (1.0F - red / 255.0F) * 
            (1.0F - green / 255.0F) * (1.0F - blue / 255.0F);
        }
        // Each rendered index is read and then overwritten exactly once, so the array ends up
        // holding the reference image that drawRGB shows next.
        rendered[((height - 1 - y) * width + x)] = expected;
      }
    }
    g.drawRGB(rendered, 0, width, getWidth() / 2 - width / 2, 
      getHeight() / 2 - height / 2, width, height, false);
    
    // Quality is 100 minus the mean error in percent, rounded half up by adding 1 before
    // truncation. Example: errorSum 819.2 over 16384 pixels gives 95; 94.6 becomes 95.6 and prints
    // 95, while 94.4 prints 94.
    float quality = 100.0F - errorSum * 100.0F / (width * height);
    if (quality % 1.0F >= 0.5F) {
      quality += 1.0F;
    }
    g.setColor(255, 255, 255);
    g.drawString("Bilinear f. qual: " + String.valueOf((int)quality) + "%", 
      0, 0, Graphics.TOP | Graphics.LEFT);
    
    JBenchmarkHD.put("bilinear", "" + (int)quality);
    
    if (quality >= 90.0F) {
      // Set true here and set false only when the bilinear setup fails.
      bilinearSupported = true;
    }
    flushGraphics();
    
    image = null;
    source = null;
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
  }
  
  /**
   * Follows the bilinear test's procedure on the trilinear setup, with a 96 by 96 target and a
   * reference filtered both between and within mip levels; the score is stored under "trilinear"
   * and changes no capability flag.
   */
  private void renderTrilinearTest(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    // A 96×96 target against the 128×128 texture puts size/levelSize at 96/64 = 1.5. That lies
    // between two mip levels, so the curveFit blend is exercised.
    Image image = Image.createImage(96, 96);
    Graphics imageGraphics = image.getGraphics();
    
    graphics3D.bindTarget(imageGraphics);
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    int width = image.getWidth();
    int height = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - width / 2, 
      getHeight() / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
    
    flushGraphics();
    try
    {
      // The pause keeps the rendered image on screen; an interruption just ends it early.
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
    
    int[] source = null;
    int[] rendered = null;
    
    int sourceWidth = testImage.getWidth();
    int sourceHeight = testImage.getHeight();
    source = new int[sourceWidth * sourceHeight];
    testImage.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
    
    rendered = new int[width * height];
    image.getRGB(rendered, 0, width, 0, 0, width, height);
    float errorSum = 0.0F;
    
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
      {
        // The reference filters linearly both between and within levels, matching the
        // texture built in setupTrilinearTest.
        int expected = sampleFilteredColor((x + 0.5F) / width, (y + 0.5F) / height, width, 0, 
          source, sourceWidth, sourceHeight, Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
        float blue = expected & 0xFF;
        float green = (expected & 0xFF00) >> 8;
        float red = (expected & 0xFF0000) >> 16;
        blue = Math.abs(blue - (rendered[((height - 1 - y) * width + x)] & 0xFF));
        green = Math.abs(green - ((rendered[((height - 1 - y) * width + x)] & 0xFF00) >> 8));
        red = Math.abs(red - 
          ((rendered[((height - 1 - y) * width + x)] & 0xFF0000) >> 16));
        if ((red < threshold) && (green < threshold) && (blue < threshold))
        {
          red = 0.0F;
          green = 0.0F;
          blue = 0.0F;
        }
        if ((red > 0.0F) || (green > 0.0F) || (blue > 0.0F)) {
          errorSum += 1.0F - 
            (1.0F - red / 255.0F) * 
            (1.0F - green / 255.0F) * (1.0F - blue / 255.0F);
        }
        rendered[((height - 1 - y) * width + x)] = expected;
      }
    }
    g.drawRGB(rendered, 0, width, getWidth() / 2 - width / 2, 
      getHeight() / 2 - height / 2, width, height, false);
    
    float quality = 100.0F - errorSum * 100.0F / (width * height);
    if (quality % 1.0F >= 0.5F) {
      quality += 1.0F;
    }
    g.setColor(255, 255, 255);
    g.drawString("Trilinear f. qual: " + String.valueOf((int)quality) + "%", 
      0, 0, Graphics.TOP | Graphics.LEFT);
    
    JBenchmarkHD.put("trilinear", "" + (int)quality);
    
    flushGraphics();
    
    image = null;
    source = null;
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
  }
  
  /**
   * Renders the perspective scene once into 128 by 128, shows it for five seconds, then checks
   * only the pixels inside a trapezoid against a nearest-texel reference whose rows follow a
   * perspective-correct mapping. The reference image then replaces the rendered one on screen, and
   * the score is stored under "perspective".
   */
  private void renderPerspectiveTest(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    Image image = Image.createImage(128, 128);
    Graphics imageGraphics = image.getGraphics();
    
    graphics3D.bindTarget(imageGraphics);
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    int width = image.getWidth();
    int height = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - width / 2, 
      getHeight() / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
    
    flushGraphics();
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
    
    int[] source = null;
    int[] rendered = null;
    
    int sourceWidth = testImage.getWidth();
    int sourceHeight = testImage.getHeight();
    source = new int[sourceWidth * sourceHeight];
    testImage.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
    
    rendered = new int[width * height];
    image.getRGB(rendered, 0, width, 0, 0, width, height);
    // Trapezoid area for the 128 by 128 target above: its width averages three quarters of 128
    // over 128 lines, 0.75 × 128 × 128 = 12288.
    float trapezoidPixels = 12288.0F;
    float errorSum = 0.0F;
    for (int line = 0; line < height; line++)
    {
      // depth runs from 0.5/128, about 0.004, at the first line to about 0.996 at the last.
      float depth = (line + 0.5F) / height;
      // Maps the depth fraction to a perspective-correct texture row. For depth 0.5 this gives
      // 2·0.5/1.5 ≈ 0.667 rather than 0.5.
      float textureRow = 2.0F * depth / (depth + 1.0F);
      for (int position = 0; position < width; position++)
      {
        // For width 128 the accepted centres run from 32 to 96 at depth 0 and from 0 to 128 at
        // depth 1, since 3 * width / 4 is the integer 96.
        float centre = position + 0.5F;
        // Samples outside the trapezoid are left out of the error sum. Its width grows from half
        // the image width at the first line to the full width at the last.
        if ((centre < width / 4.0F * (1.0F - depth)) || 
          (centre > width / 4.0F * depth + 3 * width / 4))
        {
          rendered[(position * width + line)] = 0xFF000000;
        }
        else
        {
          // Truncating sourceY and sourceX to int below picks a single texel, so the reference
          // applies no filtering.
          float sourceY = textureRow * sourceHeight;
          // The column is measured from the centre and stretched by 1/(depth/2 + 0.5), the
          // inverse of the trapezoid's width relative to the full image.
          float sourceX = (centre - width / 2.0F) * sourceWidth / width / 
            (depth / 2.0F + 0.5F) + sourceWidth / 2;
          
          // Example for depth 0.5 and centre 96.5: sourceX = 32.5 × 64 / 128 / 0.75 + 32 ≈ 53.67,
          // giving column 53, while textureRow 0.667 gives sourceY ≈ 42.7 and row 42.
          int row = (int)sourceY;
          int column = (int)sourceX;
          // Source rows are read from the bottom: row from the bottom is index
          // sourceHeight - 1 - row.
          int expected = source[((sourceHeight - 1) * sourceWidth - row * sourceWidth + column)];
          // The rendered image is indexed transposed, with line as the column and position counted
          // from the bottom row.
          int actual = rendered[((height - 1 - position) * width + line)];
          
          float blue = expected & 0xFF;
          float green = (expected & 0xFF00) >> 8;
          float red = (expected & 0xFF0000) >> 16;
          
          float actualBlue = actual & 0xFF;
          float actualGreen = (actual & 0xFF00) >> 8;
          float actualRed = (actual & 0xFF0000) >> 16;
          
          blue = Math.abs(blue - actualBlue);
          green = Math.abs(green - actualGreen);
          red = Math.abs(red - actualRed);
          if ((red < threshold) && (green < threshold) && 
            (blue < threshold))
          {
            red = 0.0F;
            green = 0.0F;
            blue = 0.0F;
          }
          if ((red > 0.0F) || (green > 0.0F) || (blue > 0.0F))
          {
            errorSum += 1.0F - 
              (1.0F - red / 255.0F) * 
              (1.0F - green / 255.0F) * 
              (1.0F - blue / 255.0F);
          }
          rendered[((height - 1 - position) * width + line)] = expected;
        }
      }
    }
    g.drawRGB(rendered, 0, width, getWidth() / 2 - width / 2, 
      getHeight() / 2 - height / 2, width, height, false);
    
    // Quality is taken relative to the trapezoid pixel count and rounded half up, as in the
    // other filter tests.
    float quality = (1.0F - errorSum / trapezoidPixels) * 100.0F;
    if (quality % 1.0F >= 0.5F) {
      quality += 1.0F;
    }
    g.setColor(255, 255, 255);
    g.drawString("SPPPersp. quality: " + String.valueOf((int)quality) + "%", 0, 
      0, Graphics.TOP | Graphics.LEFT);
    
    JBenchmarkHD.put("perspective", "" + (int)quality);
    
    flushGraphics();
    
    image = null;
    source = null;
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
  }
  
  // Software reference sampler: returns the colour the texture should show at (u, v),
  // optionally blending two mipmap levels and filtering bilinearly
  private int sampleFilteredColor(float u, float v, float size, int level, int[] pixels, int width, int height, int levelFilter, int imageFilter)
  {
    // u and v are texture coordinates from 0 to 1, size is the on-screen width the texture covers,
    // level is the mip level to start from, and pixels is the base image as row-major ARGB of
    // width by height; the result is always fully opaque.
    int levelSize = width;
    int fineLevel = level;
    int coarseLevel = level;
    float[] weights = null;
    int[] rows = null;
    int[] cols = null;
    
    // With linear filtering between levels, levelSize is halved until it drops below size. That
    // leaves fineLevel and coarseLevel as the two levels around size. Example: width 128 and size
    // 96 give levelSize 64, fineLevel 0 and coarseLevel 1.
    if (levelFilter == Texture2D.FILTER_LINEAR)
    {
      while (size <= levelSize)
      {
        levelSize /= 2;
        coarseLevel++;
        fineLevel = coarseLevel - 1;
      }
    }
    else if (levelFilter == Texture2D.FILTER_NEAREST) {
      // Nearest level selection halves levelSize while the half is closer to size, keeping a
      // single level. Example: width 128 and size 40 step to 64 (24 off against 88) and 32 (8 off
      // against 24), then stop since 16 is 24 off, leaving both levels at 2 and no blend.
      while (Math.abs(levelSize / 2 - size) < Math.abs(levelSize - size))
      {
        levelSize /= 2;
        coarseLevel++;
        fineLevel++;
      }
    }
    // With FILTER_BASE_LEVEL neither loop runs and both levels stay at the level argument, which
    // is how the recursive call samples one coarser level; with linear level filtering and size
    // above width the loop also never runs.
    if (imageFilter == Texture2D.FILTER_LINEAR)
    {
      rows = new int[4];
      cols = new int[4];
      weights = new float[4];
      
      // offsetU and offsetV are the offsets past the nearer texel centre, with centres at
      // half-texel positions. They become the bilinear weights below.
      float offsetU = width * u + 1.0F - 
        (int)(u * width + 0.5F) - 0.5F;
      // Example: u × width = 10.3 gives offsetU = 10.3 + 1 - 10 - 0.5 = 0.8, the distance past the
      // texel centre 9.5; 10.7 gives 0.2 past 10.5.
      float offsetV = height * v + 1.0F - 
        (int)(v * height + 0.5F) - 0.5F;
      
      // rows[0] is the texel row below the sample point; the cast truncates toward zero, so -0.3
      // would give row 0, and the test below sends any negative value to the last row instead,
      // wrapping as a repeating texture.
      rows[0] = ((int)(v * height - 0.5F) % height);
      if (v * height - 0.5F < 0.0F) {
        rows[0] = (height - 1);
      }
      rows[1] = rows[0];
      
      // The upper neighbour wraps the other way: with height 64, v × height = 63.8 gives int(64.3)
      // % 64 = 0.
      rows[2] = ((int)(v * height + 0.5F) % height);
      rows[3] = rows[2];
      
      cols[0] = ((int)(u * width - 0.5F) % width);
      if (u * width - 0.5F < 0.0F) {
        cols[0] = (width - 1);
      }
      cols[2] = cols[0];
      
      cols[1] = ((int)(u * width + 0.5F) % width);
      cols[3] = cols[1];
      
      // Taps 0 and 1 share the lower row, taps 2 and 3 the upper one, and columns alternate, so
      // each weight pairs the matching offsets; with offsetU 0.8 and offsetV 0.5 the taps get 0.1,
      // 0.4, 0.1 and 0.4 from 0 to 3, summing to 1.
      weights[3] = (offsetU * offsetV);
      weights[2] = ((1.0F - offsetU) * offsetV);
      weights[1] = (offsetU * (1.0F - offsetV));
      weights[0] = ((1.0F - offsetU) * (1.0F - offsetV));
    }
    else
    {
      rows = new int[1];
      cols = new int[1];
      weights = new float[1];
      
      weights[0] = 1.0F;
      // Nearest texel by truncation; the modulo wraps a u or v of exactly 1 back to texel 0.
      rows[0] = ((int)(v * height) % height);
      cols[0] = ((int)(u * width) % width);
    }
    // blockSize is the block edge of fineLevel in base-level texels, 2^fineLevel; level 2 averages
    // 4×4 = 16 texels per tap.
    int blockSize = 1;
    for (int step = 0; step < fineLevel; step++) {
      blockSize *= 2;
    }
    float weightSum = 0.0F;
    float redSum = 0.0F;
    float greenSum = 0.0F;
    float blueSum = 0.0F;

    for (int tap = 0; tap < rows.length; tap++)
    {
      // Each tap snaps to the start of its block and sums the whole block. A coarser mip level
      // is thus modelled as a box average of the base image.
      rows[tap] = (rows[tap] / blockSize * blockSize);
      cols[tap] = (cols[tap] / blockSize * blockSize);
      float blockRed = 0.0F;
      float blockGreen = 0.0F;
      float blockBlue = 0.0F;
      for (int row = rows[tap]; row < rows[tap] + blockSize; row++) {
        for (int column = cols[tap]; column < cols[tap] + blockSize; column++)
        {
          int pixel = pixels[(row * width + column)];
          
          blockRed += (pixel & 0xFF0000) >> 16;
          blockGreen += (pixel & 0xFF00) >> 8;
          blockBlue += pixel & 0xFF;
        }
      }
      redSum += blockRed * weights[tap];
      greenSum += blockGreen * weights[tap];
      blueSum += blockBlue * weights[tap];
      // weightSum adds weight times block area, so dividing by it turns block sums back into an
      // average colour.
      weightSum += weights[tap] * blockSize * blockSize;
    }
    // The weights sum to 1, so weightSum equals the block area and each channel is a weighted
    // average of the block averages.
    float red = redSum / weightSum;
    float green = greenSum / weightSum;
    float blue = blueSum / weightSum;
    
    // Reached only when two levels are blended. The coarser level is sampled with BASE_LEVEL,
    // so the recursion stops after one step.
    if (coarseLevel != fineLevel)
    {
      int coarse = sampleFilteredColor(u, v, size, 
        coarseLevel, pixels, width, height, Texture2D.FILTER_BASE_LEVEL, 
        imageFilter);
      float coarseRed = (coarse & 0xFF0000) >> 16;
      float coarseGreen = (coarse & 0xFF00) >> 8;
      float coarseBlue = coarse & 0xFF;
      
      // The finer level's share comes from size/levelSize, which lies between 1 and 2 here.
      // Worked numbers: curveFit(1) ≈ 0.0007, curveFit(1.5) ≈ 0.586, curveFit(2) ≈ 1.001.
      float fineShare = curveFit(size / levelSize);
      red = red * fineShare + coarseRed * (1.0F - fineShare);
      green = green * fineShare + coarseGreen * (1.0F - fineShare);
      blue = blue * fineShare + coarseBlue * (1.0F - fineShare);
    }
    // Each channel is truncated toward zero and masked into place, and alpha is forced to 255.
    return (int)red << 16 & 0xFF0000 | (int)green << 8 & 0xFF00 | 
      (int)blue & 0xFF | 0xFF000000;
  }
  
  /**
   * Renders the depth test scene once into 128 by 128, draws it, and looks for red at the centres
   * of 8 by 8 cells band by band from the top; the resulting bit count is stored under "zbuffer",
   * and only a one-second pause follows.
   */
  private void renderZBufferTest(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    Image image = Image.createImage(128, 128);
    Graphics imageGraphics = image.getGraphics();
    
    graphics3D.bindTarget(imageGraphics);
    graphics3D.render(world);
    graphics3D.releaseTarget();

    int width = image.getWidth();
    int height = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - width / 2, 
      getHeight() / 2 - height / 2, Graphics.TOP | Graphics.LEFT);
    
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    
    int bits = 7;
    boolean found = false;

    // Tests the centre pixel of each 8×8 cell, one band of cells at a time. bits starts at 7
    // and rises by one per band with no red, so the first band with red sets the bits reported.
    for (int band = 0; band < height / 8; band++)
    {
      for (int cell = 0; cell < width / 8; cell++) {
        // The mask reads only the red channel of the pixel at offset 4 in both directions within
        // the cell. Example: first red in band 3 leaves bits at 10.
        if ((pixels[((band * 8 + 4) * width + cell * 8 + 4)] & 0xFF0000) > 0)
        {
          found = true;
          break;
        }
      }
      if (found) {
        break;
      }
      bits++;
    }
    g.setColor(255, 255, 255);
    // A 128-pixel-high target has 16 bands, so bits can reach 23. Anything above 16 is stored as 16.
    if (bits > 16)
    {
      g.drawString("Z-buffer pr: >16b", 0, 0, Graphics.TOP | Graphics.LEFT);
      JBenchmarkHD.put("zbuffer", "16");
    }
    else
    {
      g.drawString("Z-buffer pr: " + String.valueOf(bits) + "b", 0, 
        0, Graphics.TOP | Graphics.LEFT);
      JBenchmarkHD.put("zbuffer", "" + bits);
    }
    flushGraphics();
    
    image = null;
    pixels = null;
    try
    {
      Thread.sleep(1000L);
    }
    catch (Throwable e) {}
  }
  
  /**
   * One frame of the gaming scene: the animation time is the one measured after the previous
   * frame, then the frame is drawn and counted. createScreenshot also calls it with an image's
   * Graphics, and flushGraphics still flushes this canvas's own buffer either way.
   */
  private void renderGamingFrame(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    graphics3D.bindTarget(g);
    world.animate((int)elapsedTime);
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    frameCount += 1L;
    elapsedTime = (System.currentTimeMillis() - startTime);
    
    flushGraphics();
  }
  
  /**
   * Turns the car group 5 degrees about the axis (1, 0, 1) on top of its previous orientation, so
   * the rotation accumulates frame by frame for the whole 10 seconds.
   */
  private void renderTriangleFrame(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    graphics3D.bindTarget(g);
    
    group.postRotate(5.0F, 1.0F, 0.0F, 1.0F);
    
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    frameCount += 1L;
    elapsedTime = (System.currentTimeMillis() - startTime);
    
    flushGraphics();
  }
  
  /**
   * Each texture transform turns about the z axis by 1, 3, 2 and 7 degrees per frame, so the four
   * layers drift at different speeds while the geometry stays still.
   */
  private void renderTexelFrame(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    graphics3D.bindTarget(g);
    
    texture0.postRotate(1.0F, 0.0F, 0.0F, 1.0F);
    texture1.postRotate(3.0F, 0.0F, 0.0F, 1.0F);
    texture2.postRotate(2.0F, 0.0F, 0.0F, 1.0F);
    texture3.postRotate(7.0F, 0.0F, 0.0F, 1.0F);
    
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    frameCount += 1L;
    elapsedTime = (System.currentTimeMillis() - startTime);
    
    flushGraphics();
  }
  
  /**
   * Same steps as renderTriangleFrame, run by stage 13 on the textured scene.
   */
  private void renderTexturedTriangleFrame(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    graphics3D.bindTarget(g);
    
    group.postRotate(5.0F, 1.0F, 0.0F, 1.0F);
    
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    frameCount += 1L;
    elapsedTime = (System.currentTimeMillis() - startTime);
    
    flushGraphics();
  }
  
  /**
   * Loader.load reads the resource path and returns the file's root objects; a load error
   * propagates through the setup method to run's catch.
   */
  private void loadScene(String path)
    throws Exception
  {
    objects = Loader.load(path);
  }
  
  /**
   * Checks the root objects' own user IDs first, then searches the subtree of the last root with
   * find. When the ID is absent, find returns null and the caller's next use of the result throws,
   * which run records as a setup failure.
   */
  private Object3D findObject(int userId)
  {
    for (int i = 0; i < objects.length; i++) {
      if (objects[i].getUserID() == userId) {
        return objects[i];
      }
    }
    return objects[(objects.length - 1)].find(userId);
  }
  
  /**
   * Executes one stage, or one frame of a timed stage, per loop pass until stage reaches 17 or
   * stopRequested is set. Each setup stage records free memory before release, after release and
   * after setup under three keys; success moves on by one, while failure stores -1 with the error
   * text and skips two stages so a render stage never runs without its scene.
   */
  public void run()
  {
    while (stage < 17)
    {
      if (stopRequested)
      {
        releaseResources();
        // notify needs the MIDlet's monitor. A thread waiting on it resumes only after resources
        // are released.
        synchronized (midlet)
        {
          midlet.notify();
        }
        return;
      }
      // l1 to l3 hold the three free memory readings of the current setup stage.
      long l1 = 0L;long l2 = 0L;long l3 = 0L;
      String log = "";
      switch (stage)
      {
      case 0: 
        showProgress("Bilinear Filtering Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("bilinear_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("bilinear_memory_2", l2 + "");
          setupBilinearTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("bilinear_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          // Clearing the flag also makes the trilinear setup fail later.
          bilinearSupported = false;
          stage += 2;
          JBenchmarkHD.put("bilinear", "-1");
          JBenchmarkHD.put("bilinear_error", e.toString());
          JBenchmarkHD.put("bilinear_error_message", e.getMessage());
          
          // continue returns to the loop head, so stopRequested is checked before the next stage.
          continue;
        }
        stage += 1;
        break;
      case 1: 
        renderBilinearTest(graphics);
        stage += 1;
        break;
      case 2: 
        showProgress("Perspective Correction Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("perspective_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("perspective_memory_2", l2 + "");
          setupPerspectiveTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("perspective_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          JBenchmarkHD.put("perspective", "-1");
          JBenchmarkHD.put("perspective_error", e.toString());
          JBenchmarkHD.put("perspective_error_message", e.getMessage());
          
          stage += 2;
          continue;
        }
        stage += 1;
        break;
      case 3: 
        renderPerspectiveTest(graphics);
        stage += 1;
        break;
      case 4: 
        showProgress("Trilinear Filtering Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("trilinear_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("trilinear_memory_2", l2 + "");
          setupTrilinearTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("trilinear_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          stage += 2;
          JBenchmarkHD.put("trilinear", "-1");
          JBenchmarkHD.put("trilinear_error", e.toString());
          JBenchmarkHD.put("trilinear_error_message", e.getMessage());
          
          continue;
        }
        stage += 1;
        break;
      
      case 5: 
        renderTrilinearTest(graphics);
        stage += 1;
        break;
      
      case 6: 
        showProgress("Z-buffer Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("zbuffer_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("zbuffer_memory_2", l2 + "");
          setupZBufferTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("zbuffer_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          JBenchmarkHD.put("zbuffer", "-1");
          JBenchmarkHD.put("zbuffer_error", e.toString());
          JBenchmarkHD.put("zbuffer_error_message", e.getMessage());
          
          stage += 2;
          continue;
        }
        stage += 1;
        break;
      
      case 7: 
        renderZBufferTest(graphics);
        stage += 1;
        break;
      
      case 8: 
        showProgress("Fill Rate Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("texelcount_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("texelcount_memory_2", l2 + "");
          setupTexelTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("texelcount_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          JBenchmarkHD.put("texelcount", "-1");
          JBenchmarkHD.put("texelcount_error", e.toString());
          JBenchmarkHD.put("texelcount_error_message", e.getMessage());
          
          stage += 2;
          continue;
        }
        stage += 1;
        break;
      
      case 9: 
        // Stage 9 draws one frame per pass until 15 seconds have passed, so elapsedTime is at
        // least 15000 at the division. The product is computed in long; example: 300 frames at 240
        // by 320 over 15000 ms give 300 × 76800 × 4000 / 15000 = 6144000.
        if (elapsedTime < 15000L) {
          renderTexelFrame(graphics);
        } else {
          JBenchmarkHD.put(
            "texelcount", "" + (int)(frameCount * getWidth() * getHeight() * 4000L / elapsedTime));
          
          stage += 1;
        }
        break;
      case 10: 
        showProgress("Smooth Triangle Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("trianglecount_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("trianglecount_memory_2", l2 + "");
          setupTriangleTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("trianglecount_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          JBenchmarkHD.put("trianglecount", "-1");
          JBenchmarkHD.put("trianglecount_error", e.toString());
          JBenchmarkHD.put("trianglecount_error_message", e.getMessage());
          
          stage += 2;
          continue;
        }
        stage += 1;
        break;
      
      case 11: 
        // Same scheme over 10 seconds; example: 200 frames in 10000 ms give 200 × 1000 × 10216 /
        // 10000 = 204320.
        if (elapsedTime < 10000L) {
          renderTriangleFrame(graphics);
        } else {
          JBenchmarkHD.put("trianglecount", "" + (int)(frameCount * 1000L * 10216L / 
            elapsedTime));
          stage += 1;
        }
        break;
      case 12: 
        showProgress("Textured Triangle Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("texturedtrianglecount_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("texturedtrianglecount_memory_2", l2 + "");
          setupTexturedTriangleTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("texturedtrianglecount_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          JBenchmarkHD.put("texturedtrianglecount", "-1");
          JBenchmarkHD.put("texturedtrianglecount_error", e.toString());
          JBenchmarkHD.put("texturedtrianglecount_error_message", e.getMessage());
          
          stage += 2;
          continue;
        }
        stage += 1;
        break;
      
      case 13: 
        // Same formula as the smooth triangle test, but measured over 15 seconds.
        if (elapsedTime < 15000L) {
          renderTexturedTriangleFrame(graphics);
        } else {
          stage += 1;
          JBenchmarkHD.put("texturedtrianglecount", "" + (int)(frameCount * 1000L * 10216L / 
            elapsedTime));
        }
        break;
      case 14: 
        showProgress("HQ Gaming Test");
        try
        {
          l1 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("gaming_memory_1", l1 + "");
          
          releaseResources();
          l2 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("gaming_memory_2", l2 + "");
          setupGamingTest();
          l3 = Runtime.getRuntime().freeMemory();
          JBenchmarkHD.put("gaming_memory_3", l3 + "");
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          JBenchmarkHD.put("gaming", "-1");
          JBenchmarkHD.put("gaming_error", e.toString());
          JBenchmarkHD.put("gaming_error_message", e.getMessage());
          
          stage += 2;
          continue;
        }
        stage += 1;
        break;
      
      case 15: 
        // The gaming score is the raw number of frames drawn in 30 seconds, not a rate.
        if (elapsedTime < 30000L) {
          renderGamingFrame(graphics);
        } else {
          stage += 1;
          JBenchmarkHD.put("gaming", "" + (int)frameCount);
        }
        break;
      
      case 16: 
        // Nothing is released between stage 15 and here, so the gaming world is still loaded for
        // createScreenshot; if it throws, the log is not stored and the stage still advances.
        showProgress("Screenshot Generation");
        try
        {
          log = createScreenshot();
          JBenchmarkHD.put("screenshot_create_log", log);
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
        stage += 1;
      }
    }
    // Sizes are recorded again now that full-screen mode is in effect, next to those the
    // constructor stored.
    JBenchmarkHD.put("midp_fullcanvas_width", "" + getWidth());
    JBenchmarkHD.put("midp_fullcanvas_height", "" + getHeight());
    
    releaseResources();
    running = false;
    // resultsAvailable is set before showResults, and the result form becomes current last.
    midlet.resultsAvailable = true;
    midlet.showResults();
    display.setCurrent(midlet.resultForm);
  }
  
  /**
   * Fills a width by height array with random colours, forcing alpha to 255 with the OR, and turns
   * it into an Image with alpha processing on. The collections before and after give room for the
   * array and follow the dropping of its local reference.
   */
  private Image createRandomImage(int width, int height)
    throws Exception
  {
    System.gc();
    
    int[] pixels = null;
    Image image = null;
    
    pixels = new int[width * height];
    // A new unseeded Random per call; the comparison reads back the same image, so it does not
    // rely on particular values.
    random = new Random();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        pixels[(y * width + x)] = (random.nextInt() | 0xFF000000);
      }
    }
    image = Image.createRGBImage(pixels, width, height, true);
    pixels = null;
    System.gc();
    return image;
  }
  
  /**
   * Builds a width by height RGB image with one byte each for red, green and blue. A vertical
   * gradient is inverted on a checkerboard of 32-pixel cells and written to channels chosen by
   * pattern: 0 uses blue, 1 green, 2 red on one set of cells and green on the other, 3 red and
   * green. Patterns 1, 2 and 3 share one checkerboard, opposite to pattern 0, and any other value
   * leaves every byte 0.
   */
  private Image2D createPatternImage(int width, int height, int pattern)
    throws Exception
  {
    System.gc();
    
    byte[] data = null;
    Image2D image = null;
    int value = 255;
    
    data = new byte[width * height * 3];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
      {
        // value is a vertical gradient of 0..255 at height 256. The cases below invert it on
        // alternating 32×32 cells.
        value = y * 256 / height;
        switch (pattern)
        {
        case 0: 
          // Pattern 0 inverts cells whose row and column parities match. Example: pixel x 40, y 10
          // lies in cell column 1, row 0, whose parities differ, so value stays 10.
          if (((y / 32 % 2 == 0) && (x / 32 % 2 == 0)) || ((y / 32 % 2 == 1) && (x / 32 % 2 == 1))) {
            value = 255 - value;
          }
          break;
        case 1: 
          if (((y / 32 % 2 == 1) && (x / 32 % 2 == 0)) || ((y / 32 % 2 == 0) && (x / 32 % 2 == 1))) {
            value = 255 - value;
          }
          break;
        case 2: 
          if (((y / 32 % 2 == 1) && (x / 32 % 2 == 0)) || ((y / 32 % 2 == 0) && (x / 32 % 2 == 1))) {
            value = 255 - value;
          }
          break;
        case 3: 
          if (((y / 32 % 2 == 1) && (x / 32 % 2 == 0)) || ((y / 32 % 2 == 0) && (x / 32 % 2 == 1)))
          {
            value = 255 - value;
          }
          break;
        }
        // value - 128 wraps in the byte. Image2D reads bytes unsigned, so value 0 stores 128 and
        // value 128 stores 0.
        byte b = (byte)(value - 128);
        switch (pattern)
        {
        case 0: 
          data[((y * width + x) * 3)] = 0;
          data[((y * width + x) * 3 + 1)] = 0;
          data[((y * width + x) * 3 + 2)] = b;
          break;
        case 1: 
          data[((y * width + x) * 3)] = 0;
          data[((y * width + x) * 3 + 1)] = b;
          data[((y * width + x) * 3 + 2)] = 0;
          break;
        case 2: 
          // Cells inverted for pattern 2 get red and the rest get green, so the two colours also
          // mark the checkerboard.
          if (((y / 32 % 2 == 1) && (x / 32 % 2 == 0)) || ((y / 32 % 2 == 0) && (x / 32 % 2 == 1)))
          {
            data[((y * width + x) * 3)] = b;
            data[((y * width + x) * 3 + 1)] = 0;
          }
          else
          {
            data[((y * width + x) * 3)] = 0;
            data[((y * width + x) * 3 + 1)] = b;
          }
          data[((y * width + x) * 3 + 2)] = 0;
          break;
        case 3: 
          data[((y * width + x) * 3)] = b;
          data[((y * width + x) * 3 + 1)] = b;
          data[((y * width + x) * 3 + 2)] = 0;
        }
      }
    }
    // Image2D.RGB expects three bytes per pixel in row order, which is the layout filled above.
    image = new Image2D(Image2D.RGB, width, height, data);
    data = null;
    System.gc();
    return image;
  }
  
  /**
   * Drops every scene, texture and reference-image field and the random generator, then runs the
   * collector; screenshot, background and the Graphics objects are kept.
   */
  private void releaseResources()
  {
    random = null;
    world = null;
    group = null;
    camera = null;
    mesh = null;
    texture0 = null;
    texture1 = null;
    texture2 = null;
    texture3 = null;
    testImage = null;
    objects = null;
    System.gc();
  }
  
  /**
   * Picks one of four fixed animation times at random, renders a single gaming frame into a
   * canvas-sized image and keeps it in screenshot, returning a log of free memory readings joined
   * by "<br>". Nothing is rendered unless the stored gaming score is positive and a world is still
   * loaded.
   */
  private String createScreenshot()
  {
    String log = "";
    random = new Random(System.currentTimeMillis());
    // nextInt % 4 lies between -3 and 3, and abs folds it into 0 to 3.
    int pose = Math.abs(random.nextInt() % 4);
    JBenchmarkHD.put("screenshot_index", pose + "");
    if (JBenchmarkHD.asInt("gaming") > 0)
    {
      Image image = null;
      if (world != null) {
        try
        {
          log = log + Runtime.getRuntime().freeMemory() + " gc<br>";
          System.gc();
          
          switch (pose)
          {
          case 0: 
            // The elapsedTime chosen here is what renderGamingFrame passes to animate; the frame
            // count it bumps does not affect the gaming score, which was stored at stage 15.
            elapsedTime = 2400L;
            break;
          case 1: 
            elapsedTime = 7650L;
            break;
          case 2: 
            elapsedTime = 17200L;
            break;
          default: 
            elapsedTime = 27850L;
          }
          log = log + Runtime.getRuntime().freeMemory() + " createimage<br>";
          image = Image.createImage(getWidth(), getHeight());
          
          log = log + Runtime.getRuntime().freeMemory() + " getgraphics<br>";
          Graphics imageGraphics = image.getGraphics();
          
          log = log + Runtime.getRuntime().freeMemory() + " paintfps<br>";
          
          renderGamingFrame(imageGraphics);
          log = log + Runtime.getRuntime().freeMemory() + " cleanup<br>";
          
          // The scene is released as soon as the frame is in the image, leaving only the image
          // referenced.
          releaseResources();
          screenshot = image;
          log = log + "screenshot created<br>";
        }
        catch (Throwable e)
        {
          log = log + Runtime.getRuntime().freeMemory() + " error\n";
          log = log + e.toString();
          screenshot = null;
          
          e.printStackTrace();
        }
        image = null;
        System.gc();
      }
    }
    return log;
  }
  
  /**
   * Cubic giving the finer mip level's share, called from sampleFilteredColor with x = size /
   * levelSize. At x = 1 the footprint equals the coarser level's size and the share is near 0; at
   * x = 2 it equals the finer level's size and the share is near 1.
   */
  public float curveFit(float x)
  {
    return 0.1557F * x * x * x - 1.0402F * x * x + 3.031F * x - 2.1458F;
  }
}
