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

public class BenchmarkCanvas
  extends GameCanvas
  implements Runnable
{
  public boolean stopRequested = false;
  public Image screenshot = null;
  private float threshold = 1.0F;
  
  private long frameCount;
  
  private long startTime;
  
  private long elapsedTime;
  
  private int stage = 0;
  public boolean initialized = false;
  
  private boolean mipmapSupported = false;
  private boolean bilinearSupported = false;
  private boolean perspectiveSupported = false;
  private int textureUnits = 1;
  
  private Display display;
  
  private Graphics3D graphics3D;
  private Graphics graphics;
  private int fontHeight = Font.getDefaultFont().getHeight() + 1;
  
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
  private JBenchmarkHD benchmark;
  public boolean running = true;
  private Random random;
  
  public BenchmarkCanvas(JBenchmarkHD par)
  {
    // false leaves key events delivered rather than suppressed.
    super(false);
    benchmark = par;
    display = par.display;
    benchmark = par;
    JBenchmarkHD.put("midp_canvas_width", "" + getWidth());
    JBenchmarkHD.put("midp_canvas_height", "" + getHeight());
    addCommand(par.exitCommand);
    setCommandListener(par);
    graphics = getGraphics();
    graphics3D = Graphics3D.getInstance();
    background = new Background();
    // opaque black
    background.setColor(0xFF000000);
    
    initialize();
  }
  
  private void showProgress(String str)
  {
    if (graphics == null) {
      graphics = getGraphics();
    }
    // Switching to full screen can change the canvas size, so the viewport and clip are reset
    // after it.
    setFullScreenMode(true);
    resetViewport();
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
    graphics.drawString(str, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString("Please wait!", getWidth() / 2, getHeight() / 2 + fontHeight + 3, 
      Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(255, 255, 255);
    flushGraphics();
  }
  
  public void initialize()
  {
    Hashtable properties = Graphics3D.getProperties();
    // The casts throw if the implementation omits one of these properties.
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
    // For example, 65536 colours give a threshold of 8 and 16777216 give 1.
    int i = display.numColors();
    if (i >= 256)
    {
      threshold = 32.0F;
      if (i >= 4096)
      {
        threshold = 16.0F;
        if (i >= 32768)
        {
          threshold = 8.0F;
          if (i >= 262144)
          {
            threshold = 4.0F;
            if (i >= 2097152)
            {
              threshold = 2.0F;
              if (i == 16777216) {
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
    // world is null before any scene is loaded, as during initialize.
    if (world != null)
    {
      float[] projection = new float[4];
      
      // Keeps the file's field of view and clip planes and replaces only the aspect ratio with the
      // canvas's.
      camera = world.getActiveCamera();
      camera.getProjection(projection);
      camera.setPerspective(projection[0], 
        (float)getWidth() / getHeight(), projection[2], 
        projection[3]);
    }
  }
  
  private void resetViewport()
  {
    updateCamera();
    graphics.setClip(0, 0, getWidth(), getHeight());
    graphics3D.setViewport(0, 0, getWidth(), getHeight());
  }
  
  private void setupTriangleTest()
    throws Exception
  {
    loadScene("/JBenchmarkHD/texturedcar2.m3g");
    world = ((World)objects[0]);
    world.setBackground(background);
    updateCamera();
    
    group = ((Group)findObject(90019));
    Mesh mesh1 = (Mesh)findObject(140011);
    Mesh mesh2 = (Mesh)findObject(140018);
    
    // Texture coordinates and textures are removed, so these meshes draw with per-vertex colour
    // only.
    mesh1.getVertexBuffer().setTexCoords(0, null, 1.0F, null);
    mesh2.getVertexBuffer().setTexCoords(0, null, 1.0F, null);
    
    mesh1.getAppearance(0).setTexture(0, null);
    mesh2.getAppearance(0).setTexture(0, null);
    
    // Vertex count must match the mesh's other vertex arrays or setColors throws. Each colour has
    // 3 one-byte components.
    VertexArray colors1 = new VertexArray(5076, 3, 1);
    byte[] color = new byte[3];
    random = new Random();
    
    for (int i = 0; i < 5076; i++)
    {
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
    
	colors2 = null;
	colors1 = null;
    
    System.gc();
    
    // Timing starts after loading and gc, so setup cost is not counted. Every setup method ends
    // this way.
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
  private void setupTexelTest()
    throws Exception
  {
    // Each mesh in this scene layers two textures.
    if (textureUnits < 2) {
      throw new Exception("At least 2 texture units required.");
    }
    loadScene("/JBenchmarkHD/texel.m3g");
    world = ((World)objects[0]);
    world.setBackground(background);
    
    int texWidth = 256;
    
    float[] projection = new float[4];
    
    VertexArray texCoords = new VertexArray(4, 2, 2);
    short[] coords = new short[8];
    // Coordinates span ±half the screen in pixel units. With scale 1/256, one texel maps to about
    // one screen pixel.
    short s1 = (short)(getWidth() / 2);
    short s2 = (short)(getHeight() / 2);
    coords[0] = ((short)-s1);coords[1] = ((short)-s2);
    coords[2] = s1;coords[3] = ((short)-s2);
    coords[4] = ((short)-s1);coords[5] = s2;
    coords[6] = s1;coords[7] = s2;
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
    
    // Both meshes share these two pattern images and the same texCoords.
    Image2D image1 = createPatternImage(texWidth, texWidth, 0);
    Image2D image2 = createPatternImage(texWidth, texWidth, 2);
    
    texture0.setImage(image1);
    texture1.setImage(image2);
    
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
    
    updateCamera();
    
    VertexArray vertexArray = null;
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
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
  
  private void setupTrilinearTest()
    throws Exception
  {
    // bilinearSupported is set only by renderBilinearTest at 90% or more. Skipping or failing
    // stages 0 and 1 makes this setup throw.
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
    Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, testImage));
    // Linear both between and within levels, i.e. trilinear filtering.
    texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
    texture.setBlending(Texture2D.FUNC_REPLACE);
    mesh.getAppearance(0).setTexture(0, texture);
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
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
  
  private void setupZBufferTest()
    throws Exception
  {
    loadScene("/JBenchmarkHD/zbufferbaked.m3g");
    world = ((World)objects[0]);
    
    startTime = System.currentTimeMillis();
    frameCount = 0L;
    elapsedTime = 0L;
  }
  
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
  
  private void renderBilinearTest(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    // Renders once into a fixed 128×128 off-screen image, so the comparison does not depend on
    // screen size. The 4×4 texture is strongly magnified.
    Image image = Image.createImage(128, 128);
    Graphics imageGraphics = image.getGraphics();
    
    graphics3D.bindTarget(imageGraphics);
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    int i = image.getWidth();
    int j = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - i / 2, 
      getHeight() / 2 - j / 2, Graphics.TOP | Graphics.LEFT);
    flushGraphics();
    // The render stays on screen for five seconds before the reference overwrites it.
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
    int k = 0;int m = 0;int n = 0;int i1 = 0;int i2 = 0;
    int i3 = 0;
    
    int[] source = null;
    int[] rendered = null;
    
    i3 = testImage.getWidth();
    i2 = testImage.getHeight();
    source = new int[i3 * i2];
    testImage.getRGB(source, 0, i3, 0, 0, i3, i2);
    
    rendered = new int[i * j];
    image.getRGB(rendered, 0, i, 0, 0, i, j);
    float f1 = 0.0F;
    for (n = 0; n < j; n++) {
      for (m = 0; m < i; m++)
      {
        // Reference colour at this pixel's centre, filtered bilinearly within the base level only.
        // The on-screen size i stands in for the texture footprint.
        k = sampleFilteredColor((m + 0.5F) / i, (n + 0.5F) / j, i, 0, 
          source, i3, i2, Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
        float f2 = (k & 0xFF0000) >> 16;
        float f3 = (k & 0xFF00) >> 8;
        float f4 = k & 0xFF;
        
        float f5 = f4;
        float f6 = f3;
        float f7 = f2;
        // Reference row n is compared with rendered row j - 1 - n, so rows are matched counting
        // from the bottom.
        f5 = Math.abs(f5 - (rendered[((j - 1 - n) * i + m)] & 0xFF));
        f6 = Math.abs(f6 - ((rendered[((j - 1 - n) * i + m)] & 0xFF00) >> 8));
        f7 = Math.abs(f7 - 
          ((rendered[((j - 1 - n) * i + m)] & 0xFF0000) >> 16));
        // Differences below the colour-depth threshold in all three channels count as exact. This
        // keeps low-colour displays from being penalised for quantisation.
        if ((f7 < threshold) && (f6 < threshold) && 
          (f5 < threshold))
        {
          f7 = 0.0F;
          f6 = 0.0F;
          f5 = 0.0F;
        }
        // Per-pixel error is 1 minus the product of (1 - d/255). One channel off by 51 gives 0.2;
        // all three off by 51 give 1 - 0.8^3 = 0.488.
        if ((f7 > 0.0F) || (f6 > 0.0F) || (f5 > 0.0F)) {
          f1 += 1.0F - 
            (1.0F - f7 / 255.0F) * 
            (1.0F - f6 / 255.0F) * (1.0F - f5 / 255.0F);
        }
        // The pixel is overwritten with the reference colour, so the drawRGB below shows the
        // expected image.
        rendered[((j - 1 - n) * i + m)] = k;
      }
    }
    g.drawRGB(rendered, 0, i, getWidth() / 2 - i / 2, 
      getHeight() / 2 - j / 2, i, j, false);
    
    // Quality is 100 minus the mean error in percent. Adding 1 when the fraction is at least .5
    // and then casting rounds half up, so 93.6 shows as 94.
    float f8 = 100.0F - f1 * 100.0F / (i * j);
    if (f8 % 1.0F >= 0.5F) {
      f8 += 1.0F;
    }
    g.setColor(255, 255, 255);
    g.drawString("Bilinear f. qual: " + String.valueOf((int)f8) + "%", 
      0, 0, Graphics.TOP | Graphics.LEFT);
    
    JBenchmarkHD.put("bilinear", "" + (int)f8);
    
    // This flag gates setupTrilinearTest, so stage 1 must run before stage 4.
    if (f8 >= 90.0F) {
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
  
  private void renderTrilinearTest(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    // A 96×96 target against the 128×128 texture puts size/m at 96/64 = 1.5. That lies between two
    // mip levels, so the curveFit blend is exercised.
    Image image = Image.createImage(96, 96);
    Graphics imageGraphics = image.getGraphics();
    
    graphics3D.bindTarget(imageGraphics);
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    int i = image.getWidth();
    int j = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - i / 2, 
      getHeight() / 2 - j / 2, Graphics.TOP | Graphics.LEFT);
    
    flushGraphics();
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
    int k = 0;int m = 0;int n = 0;int i1 = 0;int i2 = 0;
    int i3 = 0;
    
    int[] source = null;
    int[] rendered = null;
    
    i3 = testImage.getWidth();
    i2 = testImage.getHeight();
    source = new int[i3 * i2];
    testImage.getRGB(source, 0, i3, 0, 0, i3, i2);
    
    rendered = new int[i * j];
    image.getRGB(rendered, 0, i, 0, 0, i, j);
    float f1 = 0.0F;
    
    for (n = 0; n < j; n++) {
      for (m = 0; m < i; m++)
      {
        // The reference filters linearly both between and within levels, matching the
        // texture built in setupTrilinearTest.
        k = sampleFilteredColor((m + 0.5F) / i, (n + 0.5F) / j, i, 0, 
          source, i3, i2, Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
        float f2 = (k & 0xFF0000) >> 16;
        float f3 = (k & 0xFF00) >> 8;
        float f4 = k & 0xFF;
        
        float f5 = f4;
        float f6 = f3;
        float f7 = f2;
        f5 = Math.abs(f5 - (rendered[((j - 1 - n) * i + m)] & 0xFF));
        f6 = Math.abs(f6 - ((rendered[((j - 1 - n) * i + m)] & 0xFF00) >> 8));
        f7 = Math.abs(f7 - 
          ((rendered[((j - 1 - n) * i + m)] & 0xFF0000) >> 16));
        if ((f7 < threshold) && (f6 < threshold) && (f5 < threshold))
        {
          f7 = 0.0F;
          f6 = 0.0F;
          f5 = 0.0F;
        }
        if ((f7 > 0.0F) || (f6 > 0.0F) || (f5 > 0.0F)) {
          f1 += 1.0F - 
            (1.0F - f7 / 255.0F) * 
            (1.0F - f6 / 255.0F) * (1.0F - f5 / 255.0F);
        }
        rendered[((j - 1 - n) * i + m)] = k;
      }
    }
    g.drawRGB(rendered, 0, i, getWidth() / 2 - i / 2, 
      getHeight() / 2 - j / 2, i, j, false);
    
    float f8 = 100.0F - f1 * 100.0F / (i * j);
    if (f8 % 1.0F >= 0.5F) {
      f8 += 1.0F;
    }
    g.setColor(255, 255, 255);
    g.drawString("Trilinear f. qual: " + String.valueOf((int)f8) + "%", 
      0, 0, Graphics.TOP | Graphics.LEFT);
    
    JBenchmarkHD.put("trilinear", "" + (int)f8);
    
    flushGraphics();
    
    image = null;
    source = null;
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
  }
  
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
    
    int i = image.getWidth();
    int j = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - i / 2, 
      getHeight() / 2 - j / 2, Graphics.TOP | Graphics.LEFT);
    
    flushGraphics();
    try
    {
      Thread.sleep(5000L);
    }
    catch (Throwable e) {}
    int k = 0;int m = 0;int n = 0;int i1 = 0;int i2 = 0;
    int i3 = 0;int i4 = 0;int i5 = 0;float f1 = 0.0F;int i6 = 0;
    
    int[] source = null;
    int[] rendered = null;
    
    i4 = testImage.getWidth();
    i3 = testImage.getHeight();
    source = new int[i4 * i3];
    testImage.getRGB(source, 0, i4, 0, 0, i4, i3);
    
    rendered = new int[i * j];
    image.getRGB(rendered, 0, i, 0, 0, i, j);
    // Count of pixels inside the tested trapezoid for a 128×128 target. Its width grows linearly
    // from 64 to 128, averaging 96, and 128 × 96 = 12288. The divisor is fixed, so it fits only
    // that target size.
    float f3 = 12288.0F;
    for (n = 0; n < j; n++)
    {
      float f4 = (n + 0.5F) / j;
      // Maps the fraction f4 to a perspective-correct texture row. For f4 = 0.5 this gives
      // 2·0.5/1.5 ≈ 0.667 rather than 0.5.
      float f5 = 2.0F * f4 / (f4 + 1.0F);
      for (m = 0; m < i; m++)
      {
        float f6 = m + 0.5F;
        // Samples outside the trapezoid are left out of the error sum. Its width grows from i/2 at
        // the first n to i at the last.
        if ((f6 < i / 4.0F * (1.0F - f4)) || 
          (f6 > i / 4.0F * f4 + 3 * i / 4))
        {
          rendered[(m * i + n)] = 0xFF000000;
        }
        else
        {
          float f7 = f5 * i3;
          // The column is measured from the centre and stretched by 1/(f4/2 + 0.5), the inverse of
          // the trapezoid's width relative to the full image.
          float f8 = (f6 - i / 2.0F) * i4 / i / 
            (f4 / 2.0F + 0.5F) + i4 / 2;
          
          i2 = (int)f7;
          i1 = (int)f8;
          k = 0;
          // Source rows are read from the bottom: row i2 from the bottom is index i3 - 1 - i2.
          i5 = source[((i3 - 1) * i4 - i2 * i4 + i1)];
          // The rendered image is indexed transposed, with n as the column and m counted from the
          // bottom row.
          i6 = rendered[((j - 1 - m) * i + n)];
          
          float f9 = i5 & 0xFF;
          float f10 = (i5 & 0xFF00) >> 8;
          float f11 = (i5 & 0xFF0000) >> 16;
          
          float f12 = i6 & 0xFF;
          float f13 = (i6 & 0xFF00) >> 8;
          float f14 = (i6 & 0xFF0000) >> 16;
          
          f9 = Math.abs(f9 - f12);
          f10 = Math.abs(f10 - f13);
          f11 = Math.abs(f11 - f14);
          if ((f11 < threshold) && (f10 < threshold) && 
            (f9 < threshold))
          {
            f11 = 0.0F;
            f10 = 0.0F;
            f9 = 0.0F;
          }
          if ((f11 > 0.0F) || (f10 > 0.0F) || (f9 > 0.0F))
          {
            f1 += 1.0F - 
              (1.0F - f11 / 255.0F) * 
              (1.0F - f10 / 255.0F) * 
              (1.0F - f9 / 255.0F);
            k = 1;
          }
          rendered[((j - 1 - m) * i + n)] = i5;
        }
      }
    }
    g.drawRGB(rendered, 0, i, getWidth() / 2 - i / 2, 
      getHeight() / 2 - j / 2, i, j, false);
    
    // Quality is taken relative to the trapezoid pixel count f3 and rounded half up, as in the
    // other filter tests.
    float f15 = (1.0F - f1 / f3) * 100.0F;
    if (f15 % 1.0F >= 0.5F) {
      f15 += 1.0F;
    }
    g.setColor(255, 255, 255);
    g.drawString("SPPPersp. quality: " + String.valueOf((int)f15) + "%", 0, 
      0, Graphics.TOP | Graphics.LEFT);
    
    JBenchmarkHD.put("perspective", "" + (int)f15);
    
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
    int i = 0;
    
    int m = width;
    int n = level;
    int i1 = level;
    float[] weights = null;
    int[] rows = null;
    int[] cols = null;
    
    // With linear filtering between levels, m is halved until it drops below size. That leaves
    // n as the finer and i1 as the coarser of the two levels around size. Example: width 128 and
    // size 96 give m = 64, n = 0, i1 = 1.
    if (levelFilter == Texture2D.FILTER_LINEAR)
    {
      while (size <= m)
      {
        m /= 2;
        i1++;
        n = i1 - 1;
      }
    }
    else if (levelFilter == Texture2D.FILTER_NEAREST) {
      while (Math.abs(m / 2 - size) < Math.abs(m - size))
      {
        m /= 2;
        i1++;
        n++;
      }
    }
    if (imageFilter == Texture2D.FILTER_LINEAR)
    {
      rows = new int[4];
      cols = new int[4];
      weights = new float[4];
      
      // f1 and f2 are the offsets past the nearer texel centre, with centres at half-texel
      // positions. They become the bilinear weights below.
      float f1 = width * u + 1.0F - 
        (int)(u * width + 0.5F) - 0.5F;
      float f2 = height * v + 1.0F - 
        (int)(v * height + 0.5F) - 0.5F;
      
      rows[0] = ((int)(v * height - 0.5F) % height);
      // A coordinate before the first texel centre wraps to the last row, so sampling repeats the
      // texture. Columns wrap the same way.
      if (v * height - 0.5F < 0.0F) {
        rows[0] = (height - 1);
      }
      rows[1] = rows[0];
      
      rows[2] = ((int)(v * height + 0.5F) % height);
      rows[3] = rows[2];
      
      cols[0] = ((int)(u * width - 0.5F) % width);
      if (u * width - 0.5F < 0.0F) {
        cols[0] = (width - 1);
      }
      cols[2] = cols[0];
      
      cols[1] = ((int)(u * width + 0.5F) % width);
      cols[3] = cols[1];
      
      weights[3] = (f1 * f2);
      weights[2] = ((1.0F - f1) * f2);
      weights[1] = (f1 * (1.0F - f2));
      weights[0] = ((1.0F - f1) * (1.0F - f2));
    }
    else
    {
      rows = new int[1];
      cols = new int[1];
      weights = new float[1];
      
      weights[0] = 1.0F;
      rows[0] = ((int)(v * height) % height);
      cols[0] = ((int)(u * width) % width);
    }
    // i is the block edge of level n in base-level texels, 2^n; n = 2 averages 4×4 = 16 texels per
    // tap.
    i = 1;
    for (int i2 = 0; i2 < n; i2++) {
      i *= 2;
    }
    float f3 = 0.0F;
    float f4 = 0.0F;
    float f5 = 0.0F;
    float f6 = 0.0F;
    int i3 = 0;int i6 = 0;int i7 = 0;

    for (int i2 = 0; i2 < rows.length; i2++)
    {
      // Each tap snaps to the start of its i×i block and sums the whole block. A coarser mip level
      // is thus modelled as a box average of the base image.
      rows[i2] = (rows[i2] / i * i);
      cols[i2] = (cols[i2] / i * i);
      float f7 = 0.0F;
      float f8 = 0.0F;
      float f9 = 0.0F;
      for (i7 = rows[i2]; i7 < rows[i2] + i; i7++) {
        for (i6 = cols[i2]; i6 < cols[i2] + i; i6++)
        {
          i3 = pixels[(i7 * width + i6)];
          
          f7 += (i3 & 0xFF0000) >> 16;
          f8 += (i3 & 0xFF00) >> 8;
          f9 += i3 & 0xFF;
        }
      }
      f4 += f7 * weights[i2];
      f5 += f8 * weights[i2];
      f6 += f9 * weights[i2];
      // f3 adds weight times block area, so dividing by it turns the block sums back into an
      // average colour.
      f3 += weights[i2] * i * i;
    }
    float f10 = f4 / f3;
    float f8 = f5 / f3;
    float f9 = f6 / f3;
    
    // Reached only when two levels are blended. The coarser level i1 is sampled with BASE_LEVEL,
    // so the recursion stops after one step.
    if (i1 != n)
    {
      int i8 = sampleFilteredColor(u, v, size, 
        i1, pixels, width, height, Texture2D.FILTER_BASE_LEVEL, 
        imageFilter);
      float f11 = (i8 & 0xFF0000) >> 16;
      float f12 = (i8 & 0xFF00) >> 8;
      float f13 = i8 & 0xFF;
      
      // The finer level's share comes from size/m, which lies between 1 and 2 here. Worked
      // numbers: curveFit(1) ≈ 0.0007, curveFit(1.5) ≈ 0.586, curveFit(2) ≈ 1.001.
      float f14 = curveFit(size / m);
      f10 = f10 * f14 + f11 * (1.0F - f14);
      f8 = f8 * f14 + f12 * (1.0F - f14);
      f9 = f9 * f14 + f13 * (1.0F - f14);
    }
    // Packs the channels as opaque 0xAARRGGBB. The masks keep each channel to 8 bits.
    return (int)f10 << 16 & 0xFF0000 | (int)f8 << 8 & 0xFF00 | 
      (int)f9 & 0xFF | 0xFF000000;
  }
  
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

    int i = image.getWidth();
    int j = image.getHeight();
    
    g.drawImage(image, getWidth() / 2 - i / 2, 
      getHeight() / 2 - j / 2, Graphics.TOP | Graphics.LEFT);
    
    int[] pixels = null;
    pixels = new int[i * j];
    image.getRGB(pixels, 0, i, 0, 0, i, j);
    
    float f1 = 0.0F;float f2 = 0.0F;
    
    int k = 7;
    boolean found = false;

    // Tests the centre pixel of each 8×8 cell, one band of cells at a time. k starts at 7 and
    // rises by one per band with no red, so the first band with red sets the bits reported.
    for (int n = 0; n < j / 8; n++)
    {
      for (int m = 0; m < i / 8; m++) {
        if ((pixels[((n * 8 + 4) * i + m * 8 + 4)] & 0xFF0000) > 0)
        {
          found = true;
          break;
        }
      }
      if (found) {
        break;
      }
      k++;
    }
    g.setColor(255, 255, 255);
    // A 128-pixel-high target has 16 bands, so k can reach 23. Anything above 16 is stored as 16.
    if (k > 16)
    {
      g.drawString("Z-buffer pr: >16b", 0, 0, Graphics.TOP | Graphics.LEFT);
      JBenchmarkHD.put("zbuffer", "16");
    }
    else
    {
      g.drawString("Z-buffer pr: " + String.valueOf(k) + "b", 0, 
        0, Graphics.TOP | Graphics.LEFT);
      JBenchmarkHD.put("zbuffer", "" + k);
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
  
  private void renderGamingFrame(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    graphics3D.bindTarget(g);
    // Animates to the time reached at the previous frame, then updates elapsedTime.
    world.animate((int)elapsedTime);
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    frameCount += 1L;
    elapsedTime = (System.currentTimeMillis() - startTime);
    
    flushGraphics();
  }
  
  private void renderTriangleFrame(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    graphics3D.bindTarget(g);
    
    // Rotates a fixed 5° per frame, so motion speed follows the frame rate rather than time.
    group.postRotate(5.0F, 1.0F, 0.0F, 1.0F);
    
    graphics3D.render(world);
    graphics3D.releaseTarget();
    
    frameCount += 1L;
    elapsedTime = (System.currentTimeMillis() - startTime);
    
    flushGraphics();
  }
  
  private void renderTexelFrame(Graphics g)
  {
    if (g.getClipHeight() != getHeight()) {
      g.setClip(0, 0, getWidth(), getHeight());
    }
    graphics3D.bindTarget(g);
    
    // Each texture turns at its own rate, so the layers move relative to each other.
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
  
  private void loadScene(String path)
    throws Exception
  {
    objects = Loader.load(path);
  }
  
  private Object3D findObject(int userId)
  {
    // Top-level loaded objects are searched first, then the last one's subtree. find returns null
    // on no match, so an absent ID surfaces as an exception caught in run.
    for (int i = 0; i < objects.length; i++) {
      if (objects[i].getUserID() == userId) {
        return objects[i];
      }
    }
    return objects[(objects.length - 1)].find(userId);
  }
  
  public void run()
  {
    // Stages run in pairs: an even stage loads a scene and the odd stage after it renders. A
    // failed setup adds 2 to skip its render stage and records -1 with the error.
    while (stage < 17)
    {
      if (stopRequested)
      {
        releaseResources();
        // notify needs the benchmark monitor. A thread waiting on it resumes only after resources
        // are released.
        synchronized (benchmark)
        {
          benchmark.notify();
        }
        return;
      }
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
          
          // The previous test's references are dropped and collected before the next scene loads.
          // The three free-memory readings bracket that step.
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
          bilinearSupported = false;
          stage += 2;
          JBenchmarkHD.put("bilinear", "-1");
          JBenchmarkHD.put("bilinear_error", e.toString());
          JBenchmarkHD.put("bilinear_error_message", e.getMessage());
          
          // continue returns to the loop head, so a stop request is checked before the next stage.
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
        // One frame is rendered per pass until 15 s have elapsed. Only the render method advances
        // elapsedTime, so setup must reset it.
        if (elapsedTime < 15000L) {
          renderTexelFrame(graphics);
        } else {
          // Screen pixels per frame, per second, times four. Example: 300 frames at 240×320 in
          // 15000 ms give 300·76800·4000/15000 = 6,144,000.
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
        if (elapsedTime < 10000L) {
          renderTriangleFrame(graphics);
        } else {
          // Frames per second times 10216. For example, 200 frames in 10000 ms give 204,320.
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
        if (elapsedTime < 30000L) {
          renderGamingFrame(graphics);
        } else {
          stage += 1;
          // The gaming result is the raw frame count over 30 s, not a rate.
          JBenchmarkHD.put("gaming", "" + (int)frameCount);
        }
        break;
      
      case 16: 
        // No releaseResources runs between stage 15 and here, so createScreenshot still finds the
        // gaming world.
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
    JBenchmarkHD.put("midp_fullcanvas_width", "" + getWidth());
    JBenchmarkHD.put("midp_fullcanvas_height", "" + getHeight());
    
    releaseResources();
    running = false;
    benchmark.resultsAvailable = true;
    benchmark.stopbenchmark();
    display.setCurrent(benchmark.resultForm);
  }
  
  private Image createRandomImage(int width, int height)
    throws Exception
  {
    System.gc();
    
    int[] pixels = null;
    Image image = null;
    
    pixels = new int[width * height];
    random = new Random();
    for (int i = 0; i < height; i++) {
      for (int j = 0; j < width; j++) {
        // Alpha is forced to 0xFF, so the image is opaque even though it is created with alpha
        // processing.
        pixels[(i * width + j)] = (random.nextInt() | 0xFF000000);
      }
    }
    image = Image.createRGBImage(pixels, width, height, true);
    pixels = null;
    System.gc();
    return image;
  }
  
  private Image2D createPatternImage(int width, int height, int pattern)
    throws Exception
  {
    System.gc();
    
    byte[] data = null;
    Image2D image = null;
    int j = 255;
    
    data = new byte[width * height * 3];
    for (int i = 0; i < height; i++) {
      for (int k = 0; k < width; k++)
      {
        // j is a vertical gradient of 0..255 at height 256. The cases below invert it on
        // alternating 32×32 cells.
        j = i * 256 / height;
        switch (pattern)
        {
        case 0: 
          if (((i / 32 % 2 == 0) && (k / 32 % 2 == 0)) || ((i / 32 % 2 == 1) && (k / 32 % 2 == 1))) {
            j = 255 - j;
          }
          break;
        case 1: 
          if (((i / 32 % 2 == 1) && (k / 32 % 2 == 0)) || ((i / 32 % 2 == 0) && (k / 32 % 2 == 1))) {
            j = 255 - j;
          }
          break;
        case 2: 
          if (((i / 32 % 2 == 1) && (k / 32 % 2 == 0)) || ((i / 32 % 2 == 0) && (k / 32 % 2 == 1))) {
            j = 255 - j;
          }
          break;
        case 3: 
          if (((i / 32 % 2 == 1) && (k / 32 % 2 == 0)) || ((i / 32 % 2 == 0) && (k / 32 % 2 == 1)))
          {
            j = 255 - j;
          }
          break;
        }
        // j - 128 wraps in the byte. Image2D reads bytes unsigned, so j = 0 stores 128 and j = 128
        // stores 0.
        byte b = (byte)(j - 128);
        switch (pattern)
        {
        case 0: 
          data[((i * width + k) * 3)] = 0;
          data[((i * width + k) * 3 + 1)] = 0;
          data[((i * width + k) * 3 + 2)] = b;
          break;
        case 1: 
          data[((i * width + k) * 3)] = 0;
          data[((i * width + k) * 3 + 1)] = b;
          data[((i * width + k) * 3 + 2)] = 0;
          break;
        case 2: 
          // Pattern 2 puts the value in the first or second channel depending on the cell; pattern
          // 0 uses only the third.
          if (((i / 32 % 2 == 1) && (k / 32 % 2 == 0)) || ((i / 32 % 2 == 0) && (k / 32 % 2 == 1)))
          {
            data[((i * width + k) * 3)] = b;
            data[((i * width + k) * 3 + 1)] = 0;
          }
          else
          {
            data[((i * width + k) * 3)] = 0;
            data[((i * width + k) * 3 + 1)] = b;
          }
          data[((i * width + k) * 3 + 2)] = 0;
          break;
        case 3: 
          data[((i * width + k) * 3)] = b;
          data[((i * width + k) * 3 + 1)] = b;
          data[((i * width + k) * 3 + 2)] = 0;
        }
      }
    }
    image = new Image2D(Image2D.RGB, width, height, data);
    data = null;
    System.gc();
    return image;
  }
  
  private void releaseResources()
  {
    // Drops every scene reference so the gc call can reclaim the previous test.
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
  
  private String createScreenshot()
  {
    String str = "";
    random = new Random(System.currentTimeMillis());
    // The remainder of nextInt() lies in -3..3, so its absolute value is 0..3.
    int i = Math.abs(random.nextInt() % 4);
    JBenchmarkHD.put("screenshot_index", i + "");
    // A screenshot is taken only when the gaming test produced a positive frame count.
    if (JBenchmarkHD.asInt("gaming") > 0)
    {
      Image image = null;
      if (world != null) {
        try
        {
          str = str + Runtime.getRuntime().freeMemory() + " gc<br>";
          System.gc();
          
          // A fixed animation time selects one of four poses of the gaming scene, because
          // renderGamingFrame passes elapsedTime to world.animate.
          switch (i)
          {
          case 0: 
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
          str = str + Runtime.getRuntime().freeMemory() + " createimage<br>";
          image = null;
          image = Image.createImage(getWidth(), getHeight());
          
          str = str + Runtime.getRuntime().freeMemory() + " getgraphics<br>";
          Graphics imageGraphics = image.getGraphics();
          
          str = str + Runtime.getRuntime().freeMemory() + " paintfps<br>";
          
          renderGamingFrame(imageGraphics);
          str = str + Runtime.getRuntime().freeMemory() + " cleanup<br>";
          
          // The scene is released before the image is kept, so only the screenshot stays
          // referenced.
          releaseResources();
          screenshot = image;
          str = str + "screenshot created<br>";
        }
        catch (Throwable e)
        {
          str = str + Runtime.getRuntime().freeMemory() + " error\n";
          str = str + e.toString();
          screenshot = null;
          
          e.printStackTrace();
        }
        image = null;
        System.gc();
      }
    }
    return str;
  }
  
  public float curveFit(float x)
  {
    // Cubic that gives about 0 at x = 1 and about 1 at x = 2. Outside that range it leaves 0..1,
    // for example -2.1458 at x = 0.
    return 0.1557F * x * x * x - 1.0402F * x * x + 3.031F * x - 2.1458F;
  }
}
