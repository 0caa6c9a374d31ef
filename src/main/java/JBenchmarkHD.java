/*
 * Runs a 3D benchmark canvas on its own thread, then fills a results form from a static string
 * property table and from platform details, and hands the results to an uploader thread. The
 * property table is shared state: results and user entries are written through put and read back
 * through asString, asInt and asBoolean. startTest resets the canvas and starts a thread only when
 * no thread reference is held. showResults and exitMIDlet clear that reference, so the next run
 * gets a fresh thread. The resultsAvailable flag decides whether the upload screen asks for login
 * details or offers a restart.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Benchmark MIDlet: runs the test, shows the results and uploads them.
 *
 */
public class JBenchmarkHD extends MIDlet implements CommandListener {

	/**
	 * The canvas is also the Runnable given to the benchmark thread, and it holds the screenshot,
	 * running, stopRequested and initialized state that this class reads and writes.
	 */
	public BenchmarkCanvas benchmark;
	public Form resultForm;
	public Display display;
	public Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public Command restartCommand = new Command("Restart", Command.SCREEN, 1);
	public Command startCommand = new Command("Start", Command.SCREEN, 1);
	public Command uploadCommand = new Command("Upload", Command.SCREEN, 1);
	public Command uploadResultCommand = new Command("Upload result",Command.SCREEN, 1);
	public Command helpCommand = new Command("Help", Command.SCREEN, 2);
	public Command aboutCommand = new Command("About", Command.SCREEN, 2);
	public Command creditsCommand = new Command("Credits", Command.SCREEN, 2);
	public Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * These fields are rebuilt each time the upload screen opens with results, and the Upload
	 * command reads whichever set was built last.
	 */
	public TextField deviceNameField,loginField,passwordField;
	public ChoiceGroup uploadOptions;
	/**
	 * A non-null value means a run was started and its results have not been shown yet, so
	 * startTest will not start a second thread over it.
	 */
	public Thread benchmarkThread;
	public boolean ready=true;
	/**
	 * startTest sets this to false. The upload screen checks it to choose between the login fields
	 * and the restart prompt.
	 */
	public boolean resultsAvailable=false;
	/**
	 * Built lazily by initSysinfo and dropped by freeSysinfo, so platform details are gathered
	 * again after every new run.
	 */
	public PlatformInfo sysinfo=null;
	/**
	 * Static, so the helpers below can read and write it without a MIDlet reference. All values
	 * stored through put are strings.
	 */
	public static Hashtable properties =new Hashtable();
	
	/**
	 * The screenshot and platform details are released before the canvas is set up, so their
	 * memory is free during the run. If Restart is pressed while a thread is still referenced,
	 * only the canvas is reset and no second thread is created.
	 */
	public void startTest() {
		freeScreenShot();
		freeSysinfo();
		benchmark.initialized=false;
		benchmark.initialize();
		resultsAvailable=false;
		System.gc();
		if (benchmarkThread==null) {
			benchmarkThread = new Thread(benchmark);
			benchmarkThread.start();
		}
	}
	/**
	 * Shows a welcome form with start and info commands, creates the canvas and records the
	 * descriptor's MIDlet-Version. If that attribute is missing, put stores nothing and asString
	 * later yields an empty string.
	 */
	public JBenchmarkHD( ) {
		display=Display.getDisplay( this );
		resultForm = new Form( "Wellcome!" );
		StringItem welcome=new StringItem("","\nChoose \"Start\" from Menu to run the test.");
		welcome.setLayout(Item.LAYOUT_TOP | Item.LAYOUT_BOTTOM | Item.LAYOUT_CENTER);
		resultForm.append(welcome);
		display.setCurrent( resultForm );
		resultForm.addCommand(startCommand);
		resultForm.addCommand(exitCommand);
		resultForm.addCommand(helpCommand);
		resultForm.addCommand(aboutCommand);
		resultForm.addCommand(creditsCommand);
		resultForm.setCommandListener( this );
		benchmark = new BenchmarkCanvas(this);
		put("benchmarkversion",getAppProperty("MIDlet-Version"));
	}

	/**
	 * Gathers platform details only once, and later calls reuse them until freeSysinfo drops them.
	 */
	public void initSysinfo() {
		if (sysinfo==null) {
			sysinfo=new PlatformInfo(this);
			sysinfo.collectAll();
		}
	}
	
	/**
	 * Drops the canvas screenshot so it can be collected, and calls for garbage collection only
	 * when something was actually released.
	 */
	public void freeScreenShot() {
		if (benchmark!=null && benchmark.screenshot!=null) {
			benchmark.screenshot=null;
			System.gc();
		}
	}

	/**
	 * Because info is reached through the class name elsewhere, it is a static table, so clearing
	 * it also empties what a later upload is given until initSysinfo fills it again.
	 */
	public void freeSysinfo() {
		if (sysinfo!=null) {
			sysinfo.info.clear();
			sysinfo=null;
			System.gc();
		}
	}
	
    public void startApp() {
		// a resume after a pause keeps the running test or the results
		if (benchmarkThread==null && !resultsAvailable) {
			// On a first launch no thread exists and no results are ready, so the test starts at
			// once on the canvas instead of waiting for the Start command.
			display.setCurrent( benchmark );
			startTest();
		}
    }
    

	public void pauseApp() {
	}

    public void destroyApp( boolean unconditional ) {
    }

	/**
	 * Asks the canvas to stop, then, while a thread is referenced, waits on this object's monitor.
	 * The wait ends early only if something notifies this MIDlet, otherwise after 30,000 ms.
	 */
	public void exitMIDlet() {
		if (benchmark!=null) benchmark.stopRequested=true;
		
		if (benchmarkThread!=null) {
			try {
				synchronized (this) {this.wait(30*1000);}
			} catch (Throwable t) {t.printStackTrace();}
			benchmarkThread=null;
		}
		System.gc();
		destroyApp( true );
		notifyDestroyed();
 	}

	/**
	 * Rebuilds the results form from scratch. Any score that asInt returns as -1, whether missing
	 * or not a number, is shown as failed. Quality scores pass at 90 percent or more, and z-buffer
	 * depth passes at 8 bits or more.
	 */
	public void showResults() {
		initSysinfo();
		resultForm.deleteAll();
		resultForm.setTitle("Results");
		resultForm.append("\nRendering Quality");
		resultForm.append("\nBilinear filtering: "); if (asInt("bilinear")==-1) resultForm.append("Failed/Not supported"); else {resultForm.append(asInt("bilinear")>=90?"Success ("+asString("bilinear")+"%)":"Failure ("+asString("bilinear")+"%)");}
		resultForm.append("\nTrilinear filtering: "); if (asInt("trilinear")==-1) resultForm.append("Failed/Not supported"); else {resultForm.append(asInt("trilinear")>=90?"Success ("+asString("trilinear")+"%)":"Failure ("+asString("trilinear")+"%)");}
		resultForm.append("\nSub-pixel precise perspective correction: "); if (asInt("perspective")==-1) resultForm.append("Failed/Not supported"); else {resultForm.append(asInt("perspective")>=90?"Success ("+asString("perspective")+"%)":"Failure ("+asString("perspective")+"%)");}
		resultForm.append("\nZ-buffer depth: "); if (asInt("zbuffer")==-1) resultForm.append("Failed/Not supported"); else {resultForm.append(asInt("zbuffer")>=8?"Success ("+asString("zbuffer")+" bit or higher)":"Failure ("+asString("zbuffer")+" bit)");}
		resultForm.append("\n\nPerformance");
		resultForm.append("\nSmooth triangles: "); if (asInt("trianglecount")==-1) resultForm.append("Failed"); else resultForm.append(asString("trianglecount"));
		resultForm.append("\nTextured triangles: "); if (asInt("texturedtrianglecount")==-1) resultForm.append("Failed"); else resultForm.append(asString("texturedtrianglecount"));
		// Rounds to the nearest thousand. For example, 1,234,567 texels gives (1,234,567+500)/1000
		// = 1235 kTexels.
		resultForm.append("\nFill rate: "); if (asInt("texelcount")==-1) resultForm.append("Failed"); else {resultForm.append(String.valueOf((asInt("texelcount")+500)/1000)); resultForm.append(" kTexels");}
		// Rounds score/3 to one decimal in integer arithmetic. For a score of 47, (470+15)/30 = 16
		// tenths, which is shown as "1.6 fps".
		resultForm.append("\nGaming: "); if (asInt("gaming")==-1) resultForm.append("Failed"); else {int tenths=(asInt("gaming")*10+15)/30; resultForm.append(asString("gaming")); resultForm.append(" ("); resultForm.append(String.valueOf(tenths/10));	resultForm.append("."); resultForm.append(String.valueOf(tenths%10)); resultForm.append(" fps)");}
		resultForm.append("\n\nJBenchmark version: ");
		resultForm.append(asString("benchmarkversion"));
		resultForm.append("\n\n3D subsystem: ");
		resultForm.append("\n\nM3G (JSR 184): "+sysinfo.get("m3g_version"));
		resultForm.append("\nMax lights: "+sysinfo.get("m3g_maxlights"));
		resultForm.append("\nAntialiasing: "+sysinfo.get("m3g_antialiasing"));
		resultForm.append("\nMipmapping: "+sysinfo.get("m3g_mipmapping"));
		resultForm.append("\nDithering: "+sysinfo.get("m3g_dithering"));
		resultForm.append("\nTruecolor: "+sysinfo.get("m3g_truecolor"));
		resultForm.append("\nPerspective correction: "+sysinfo.get("m3g_perspectivecorrection"));
		resultForm.append("\nMax. viewport dim.: "+sysinfo.get("m3g_maxviewportdimension"));
		resultForm.append("\nLocal camera lighting: "+sysinfo.get("m3g_localcameralighting"));
		resultForm.append("\nMax. viewport width: "+sysinfo.get("m3g_maxviewportwidth"));
		resultForm.append("\nMax. viewport height: "+sysinfo.get("m3g_maxviewportheight"));
		resultForm.append("\nMax. texture dim.: "+sysinfo.get("m3g_maxtexturedimension"));
		resultForm.append("\nMax. spritecrop dim.: "+sysinfo.get("m3g_maxspritecropdimension"));
		resultForm.append("\nMax. transforms/vertex: "+sysinfo.get("m3g_maxtransformspervertex"));
		resultForm.append("\nNum. texture units: "+sysinfo.get("m3g_numtextureunits"));
		resultForm.append("\n\nOther properties: ");		
		resultForm.append("Microedition Platform: "+sysinfo.get("platform_name")+"");
		resultForm.append("\nCLDC (JSR 30,139): "+sysinfo.get("cldc_version")+"");
		resultForm.append("\nEncoding: "+sysinfo.get("microedition_encoding")+"");
		resultForm.append("\nLocale: "+sysinfo.get("microedition_locale")+"");
		resultForm.append("\nTotal mem.: "+sysinfo.get("runtime_totalmemory")+"");
		resultForm.append("\nFree mem.: "+sysinfo.get("runtime_freememory")+"");
		resultForm.append("\n\nMIDP (JSR 37,118,271): "+sysinfo.get("midp_version")+"");
		resultForm.append("\nForm width: "+sysinfo.get("midp_form_width")+"");
		resultForm.append("\nForm height: "+sysinfo.get("midp_form_height")+"");
		// Canvas sizes come from the property table rather than from the platform details, so they
		// show empty if no value was ever put.
		resultForm.append("\nCanvas width: "+asString("midp_canvas_width")+"");
		resultForm.append("\nCanvas height: "+asString("midp_canvas_height")+"");
		resultForm.append("\nFullcanvas width: "+asString("midp_fullcanvas_width")+"");
		resultForm.append("\nFullcanvas height: "+asString("midp_fullcanvas_height")+"");
		resultForm.append("\nCanvas doublebuffered: "+sysinfo.get("midp_canvas_doublebuffered")+"");
		resultForm.append("\nColor: "+sysinfo.get("display_iscolor")+"");
		resultForm.append("\nColors: "+sysinfo.get("display_numcolors")+"");
		resultForm.append("\nAlpha levels: "+sysinfo.get("display_alphalevels")+"");
		resultForm.append("\n\nFC (JSR 75): "+sysinfo.get("fc_version")+"");
		resultForm.append("\nPIM (JSR 75): "+sysinfo.get("pim_version")+"");
		resultForm.append("\n\nBluetooth (JSR 82): "+sysinfo.get("bluetooth_version")+"");
		resultForm.append("\nConnected inquiry: "+sysinfo.get("bluetooth_connected_inquiry")+"");
		resultForm.append("\nConnected inquiry scan: "+sysinfo.get("bluetooth_connected_inquiry_scan")+"");
		resultForm.append("\nConnected page: "+sysinfo.get("bluetooth_connected_page")+"");
		resultForm.append("\nConnected page scan: "+sysinfo.get("bluetooth_connected_page_scan")+"");
		resultForm.append("\nMaster switch: "+sysinfo.get("bluetooth_master_switch")+"");
		resultForm.append("\nConnected inquiry scan: "+sysinfo.get("bluetooth_connected_inquiry_scan")+"");
		resultForm.append("\n\nOBEX (JSR 82): "+sysinfo.get("obex_version")+"");
		resultForm.append("\n\nWMA (JSR 120, 205): "+sysinfo.get("wma_version")+"");
		resultForm.append("\nSmsc: "+sysinfo.get("wma_smsc")+"");
		resultForm.append("\n\nMMAPI (JSR 135): "+sysinfo.get("mmapi_version")+"");
		resultForm.append("\nSnapshot encodings: "+sysinfo.get("mmapi_snapshot_encodings")+"");
		resultForm.append("\nVideo capture: "+sysinfo.get("mmapi_video_capture")+"");
		resultForm.append("\nVideo encodings: "+sysinfo.get("mmapi_video_encodings")+"");
		resultForm.append("\nStreamable contents: "+sysinfo.get("mmapi_streamable_contents")+"");
		resultForm.append("\nMixing: "+sysinfo.get("mmapi_mixing")+"");
		resultForm.append("\nRecording: "+sysinfo.get("mmapi_recording")+"");
		resultForm.append("\nAudio encodings: "+sysinfo.get("mmapi_audio_encodings")+"");
		resultForm.append("\nAudio capture: "+sysinfo.get("mmapi_audio_capture")+"");
		resultForm.append("\n\nWeb Parser (JSR 172): "+sysinfo.get("webparser_version")+"");
		resultForm.append("\nWeb Rpc (JSR 172): "+sysinfo.get("webrpc_version")+"");
		resultForm.append("\nSATSA (JSR 177): "+sysinfo.get("satsa_version")+"");
		resultForm.append("\nLocation (JSR 179): "+sysinfo.get("location_version")+"");
		resultForm.append("\nSIP (JSR 180): "+sysinfo.get("sip_version")+"");
		resultForm.append("\n\nJTWI (JSR 185): "+sysinfo.get("jtwi_version")+"");
		resultForm.append("\nCHAPI (JSR 211): "+sysinfo.get("chapi_version")+"");
		resultForm.append("\nSVG (JSR 226): "+sysinfo.get("svg_version")+"");
		resultForm.append("\nAMMS (JSR 234): "+sysinfo.get("amms_version")+"");
		resultForm.append("\nGLOBAL (JSR 234): "+sysinfo.get("mglobal_version")+"");
		// In MIDP, adding a command that is already present has no effect, so showing results
		// twice leaves one upload entry.
		resultForm.removeCommand(backCommand);
		resultForm.addCommand(uploadResultCommand);
		// Clearing the reference lets the next startTest create and start a fresh thread.
		if (benchmarkThread!=null) {benchmarkThread=null;}
		System.gc();
	}

 	/**
 	 * Each help, info or upload screen is built anew on every command and routes its own commands
 	 * back here. Garbage collection is requested after every command.
 	 */
 	public void commandAction( Command c, Displayable s ) {
		 if( c == exitCommand ) {
			exitMIDlet();
		} else if (c==startCommand)  {
			display.setCurrent(benchmark);
			startTest();
		} else if(c==restartCommand) {
			System.gc();
			startTest();
		} else if (c==helpCommand) {
			Form helpForm =new Form("Help");
			helpForm.append("JBenchmark HD measures the 3D graphical performance and rendering quality of your Java enabled device ...\n\n");
			helpForm.append("After you finished the test you can upload your results and a screenshot to www.mobilebench.example so everybody can see, how fast your device is!");
			helpForm.setCommandListener(this);
			helpForm.addCommand(backCommand);
			display.setCurrent(helpForm);
		} else if (c==uploadResultCommand) {
			Form uploadForm=new Form("Upload results");
			uploadForm.setCommandListener(this);
			uploadForm.addCommand(backCommand);
			display.setCurrent(uploadForm);
			if (resultsAvailable) {
				// The fields are prefilled from the last values saved by the Upload command, and
				// they are empty on first use.
				deviceNameField=new TextField("Device name",asString("devicename"),20,TextField.ANY);
				loginField=new TextField("mobilebench.example Login (required)",asString("login"),20,TextField.ANY);
				passwordField=new TextField("Password (required)",asString("password"),20,TextField.ANY);
				uploadOptions=new ChoiceGroup("Upload options",ChoiceGroup.MULTIPLE);
				uploadOptions.append("compress",null);
				uploadOptions.append("screenshot",null);
				// Both compress and screenshot start out selected.
				uploadOptions.setSelectedIndex(0,true);
				uploadOptions.setSelectedIndex(1,true);
				// Replaces the ANY constraint with PASSWORD, so the typed text is masked.
				passwordField.setConstraints(TextField.PASSWORD);
				uploadForm.append(deviceNameField);
				uploadForm.append(loginField);
				uploadForm.append(passwordField);
				uploadForm.addCommand(uploadCommand);
			} else {
				uploadForm.addCommand(restartCommand);
				uploadForm.append("You don't have finished JBenchmark results.\nPress Back to continue the running JBenchmark, or press Restart to run a new test.");
				uploadForm.append("\n\nNote: restarting will lead to better result.");
				uploadForm.addCommand(backCommand);
			}
		} else if (c==backCommand) {
			// Back returns to the canvas while a run is in progress. Otherwise it shows the result
			// form, which is still the welcome form if no results were shown.
			if (benchmark!=null && benchmark.running) {
				display.setCurrent(benchmark);
			} else {
				display.setCurrent(resultForm);
			}
		} else if (c==uploadCommand) {
			// Saving the entries in the property table both prefills the next upload screen and
			// passes them to the uploader inside properties.
			put("devicename",deviceNameField.getString());
			put("login",loginField.getString());
			put("password",passwordField.getString());
			Form uploadingForm=new Form("Uploading");
			uploadingForm.setCommandListener(this);
			uploadingForm.addCommand(backCommand);
			display.setCurrent(uploadingForm);
			// The uploader gets the static platform table, the current screenshot, the property
			// table, and the uploading form to report on. It runs on its own thread so that this
			// callback returns without waiting on the network.
			ResultUploader ru=new ResultUploader(PlatformInfo.info,"",benchmark.screenshot,properties,uploadingForm,"http://www.mobilebench.example/jbuploadhd.jsp",display,"http://www.mobilebench.example/hello.jsp");
			Thread t=new Thread(ru);
			t.start();
		} else if (c==aboutCommand) {
			Form aboutForm=new Form("About JBenchmark HD");
			aboutForm.append("JBenchmark HD: Mobile 3D Quality and Performance test (JBenchmark 4.0)\n\n");
			aboutForm.append("Visit\nhttp:\\\\wap.mobilebench.example\n(from your mobile phone)\n");
			aboutForm.append("or\nhttp:\\\\www.mobilebench.example\n(from PC)\nfor more information.\n\n");
			aboutForm.append("Copyright 2005-2006 Sample Works LP.\nAll rights reserved.\n");
			aboutForm.setCommandListener(this);
			aboutForm.addCommand(backCommand);
			display.setCurrent(aboutForm);
		} else if (c==creditsCommand) {
			Form creditForm=new Form("Credits");
			creditForm.append("Adam Teszt, Lead programmer\n");
			creditForm.append("Bela Minta, Java programming\n");
			creditForm.append("Csaba Pelda, 3D textures and models\n");
			creditForm.append("Denes Proba, 3D animation and models\n");
			creditForm.append("\nAll scenes were created with M3GExport for Maya 1.3.x.\n");
			creditForm.setCommandListener(this);
			creditForm.addCommand(backCommand);
			display.setCurrent(creditForm);
		}
		System.gc();
	}

	/** Returns the stored value for a key.
		@return the value, or an empty string if not present
	*/
	public static String asString(String key) {
		// A missing key yields an empty string rather than null, so callers can concatenate the
		// result directly.
		if (properties.get(key)==null) return "";
		else return (String)properties.get(key);
	}

	/**
	 * Any value that contains "true" anywhere counts as true, and a missing key gives false.
	 */
	public static boolean asBoolean(String key) {
		boolean result=false;
		String value=(String)properties.get(key);
		if (value!=null && value.indexOf("true")!=-1) result=true;
		return result;
	}

	/** Converts a string value to a corresponding integer value.
		@return int represented by value, -1 if not valid
	*/
	public static int asInt( String key ) {
		int intValue = -1;
		String property = (String) properties.get( key );
		if( property != null ) {
			try {
				intValue = Integer.parseInt( property );
			} catch( Throwable t ) { t.printStackTrace(); }
		}
		return intValue;
	}


	/**
	 * Hashtable rejects null keys and values, so a null key or value is ignored and any earlier
	 * value is kept.
	 */
	public static void put(String key,String value) {
		if (key!=null && value!=null) {
				properties.put(key,value);
		}
	}
}
