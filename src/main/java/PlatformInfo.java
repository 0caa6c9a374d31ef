/*
 * Gathers facts about a MIDP device into one static Hashtable whose keys and values are all
 * strings, so every instance and the static helpers share the same table. collectAll runs every
 * collector in a fixed sequence. Each collector reads system properties, probes for classes with
 * Class.forName, or queries live lcdui objects such as Display, Form and Canvas, and writes its
 * own keys. For M3G and Bluetooth, extra collectors are loaded by class name and handed this
 * instance. Repeated runs overwrite earlier values, and get, isEnabled and setProperty read or
 * write the same table at any time.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * <p>This class collects the information about the mobile platform and presents
 * it as a hashtable in which the key is the property name and the value is the
 * property value itself. For example <i>"midp_version"</i> - is a key in the hashtable and
 * <i>"2.0"</i> is its associated value.</p>
 */
public class PlatformInfo 
{
	/** Hash table containing this class collections */
	public static Hashtable info = new Hashtable();

	/** MIDlet to collect data with */
	public MIDlet midlet;

	/**
	 * The midlet is kept for collectDisplay, which passes it to Display.getDisplay, so it should
	 * be set before collectDisplay or collectAll runs.
	 */
	public PlatformInfo(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Collects properties one-by-one for all the available platform libraries 
	 */
	public void collectAll()
	{
		// Each collector below writes only its own keys, and none reads keys written by another,
		// so an entry from a previous run is replaced whenever a collector writes the same key
		// again.
		collectPlatform();
		collectRuntime();
		collectDisplay();
		collectLocale();
		collectCldc();
		collectMidp();
		collectM3g();
		collectMmapi();
		collectBluetooth();
		collectPim();
		collectFileConnection();
		collectSvg();
		collectWma();
		collectLocation();
		collectSip();
		collectAmms();
		collectJtwi();
		collectSatsa();
		collectWebParser();
		collectWebRpc();

		// These last two follow the same pattern as the others: "true" plus the property value
		// when the property exists, otherwise "false" and "No".
		collectChapi();

		collectGlobal();
	}

	/**
	 * Collects name of the platform.
	 */
	public void collectPlatform()
	{
		String prop;

		// An absent property is stored as "N/A" rather than skipped, so after collection
		// get("platform_name") never returns the empty string.
		prop = System.getProperty("microedition.platform");
		if (prop != null)
			info.put("platform_name", prop);
		else
			info.put("platform_name", "N/A");
	}

	/**
	 * Collects display performance information
	 */
	public void collectDisplay()
	{
		// Values are turned into strings by concatenating "" because get casts every stored value
		// to String.
		Display display = Display.getDisplay(midlet);
		info.put("display_alphalevels", display.numAlphaLevels()+"");
		info.put("display_iscolor", display.isColor()+"");
		info.put("display_numcolors", display.numColors()+"");
	}

	/**
	 * Collects memory usage measures
	 */
	public void collectRuntime()
	{
		// Both figures are sampled at the moment of the call, so free memory reflects whatever the
		// application has allocated by then.
		info.put("runtime_freememory", Runtime.getRuntime().freeMemory()+"");
		info.put("runtime_totalmemory", Runtime.getRuntime().totalMemory()+"");
	}

	/**
	 * Collects the supported locale
	 */
	public void collectLocale()
	{
		String l, e;

		// Locale and encoding are handled independently; either one can be "N/A" while the other
		// holds a real value.
		l = System.getProperty("microedition.locale");
		e = System.getProperty("microedition.encoding");
		if (l != null)
		{
			info.put("microedition_locale", l);
		}
		else
		{
			info.put("microedition_locale", "N/A");
		}

		if (e != null) 
		{
			info.put("microedition_encoding", e);
		}
		else
		{
			info.put("microedition_encoding", "N/A");
		}
	}

	/**
	 * Collects various CLDC related information
	 */
	public void collectCldc()
	{
		// When the property is missing, only cldc_version is written and
		// microedition_configuration stays absent, so get returns "" for it.
		String cldc_conf = System.getProperty("microedition.configuration");
		if (cldc_conf != null)
		{
			info.put("microedition_configuration", cldc_conf);
		
			// "CLDC-1.1" must be tested first because "CLDC-1" is also a substring of it;
			// "CLDC-1.1" gives "1.1", "CLDC-1.0" gives "1.0", and something like "CLDC-8" falls
			// through and is stored verbatim.
			if (cldc_conf.indexOf("CLDC-1.1") != -1)
				info.put("cldc_version", "1.1");
			else
				if (cldc_conf.indexOf("CLDC-1") != -1)
					info.put("cldc_version", "1.0");
				else
					info.put("cldc_version", cldc_conf);
		}
		else
			info.put("cldc_version", "N/A");
	}

	/**
	 * Collects information about the supported MIDP version from the 
	 * microedition.profiles property. Also updates basic
	 * display parameters with the information obtained from MIDP
	 */ 
	public void collectMidp()
	{
		String prof = System.getProperty("microedition.profiles");
		if (prof != null)
		{
			// Versions are tested from highest to lowest, so a value such as "MIDP-2.0 MIDP-1.0"
			// yields "2.0" because MIDP-2 is matched before MIDP-1.
			info.put("microedition_profiles", prof);
		
			// Let's check whether the library supports MIDP 3.0
			if (prof.indexOf("MIDP-3") != -1)
				info.put("midp_version", "3.0");
			else if (prof.indexOf("MIDP-2") != -1)
				info.put("midp_version", "2.0");
			else if (prof.indexOf("MIDP-1") != -1)
				info.put("midp_version", "1.0");
			else
				info.put("midp_version", "N/A");
				
			// Here we instantiate a form in order to obtain its size
			// and also a canvas to take some parameters
			Form f = new Form("");
			// The form and canvas sizes are only recorded when the profiles property exists; the
			// Form is never shown and is created only to read its usable width and height.
			info.put("midp_form_width", f.getWidth()+"");
			info.put("midp_form_height", f.getHeight()+"");

			// Canvas is abstract, so an anonymous subclass with an empty paint is needed just to
			// ask isDoubleBuffered.
			Canvas c = new Canvas()
			{
				public void paint(Graphics g) {}
			};
			info.put("midp_canvas_doublebuffered",c.isDoubleBuffered()+"");
		}
		else 
			info.put("midp_version", "N/A");
	}

	/**
	 * Verifies the presence of M3G library
	 */ 
	public void collectM3g()
	{
		String prop = System.getProperty("microedition.m3g.version");
		if (prop != null)
		{
			info.put("m3g", "true");
			info.put("m3g_version", prop);

			// Let's collect additional properties now
			try
			{
				// The extra collector is created by name; any Throwable, whether the class is
				// absent, is not an InfoCollector, or fails inside collect, is swallowed so the
				// m3g keys already written stay and the remaining collectors still run.
				InfoCollector col = (InfoCollector)Class.forName("GraphicsInfoCollector").newInstance();
				col.collect(this);
			}
			catch (Throwable t) {}
		}
		else
		{
			info.put("m3g", "false");
			info.put("m3g_version", "No");
		}
	}

	public void collectChapi()
	{
		// A missing property gives "false" and "No", matching the absent case of the other
		// version-based collectors.
		String prop = System.getProperty("microedition.chapi.version");
		if (prop != null)
		{
			info.put("chapi", "true");
			info.put("chapi_version", prop);
		}
		else
		{
			info.put("chapi", "false");
			info.put("chapi_version", "No");
		}
	}

	public void collectGlobal()
	{
		String prop = System.getProperty("microedition.global.version");
		if (prop != null)
		{
			info.put("mglobal", "true");
			info.put("mglobal_version", prop);
		}
		else
		{
			info.put("mglobal", "false");
			info.put("mglobal_version", "No");
		}
	}

	/**
	 * Collects information about the supported MMAPI version. 
	 */ 
	public void collectMmapi()
	{
		String prop;

		// MMAPI presence is taken from microedition.media.version; if that is
		// missing, the supports.mixing property is used as a fallback indicator.
		prop = System.getProperty("microedition.media.version");
		if (prop != null)
		{
			info.put("mmapi", "true");
			info.put("mmapi_version", prop);
		}
		else if (System.getProperty("supports.mixing") != null)
		{
			info.put("mmapi", "true");
			// With only supports.mixing available, version "1.0" is assumed rather than read.
			info.put("mmapi_version", "1.0");
		}
		else
		{
			info.put("mmapi", "false");
			info.put("mmapi_version", "No");
		}

		// isEnabled reads the "mmapi" entry written just above, so the detail block runs only when
		// either property was found; do-while(false) runs the body at most once.
		if (isEnabled("mmapi")) do
		{
			prop = System.getProperty("supports.mixing");
			// A capability counts as "true" only if its value contains the text "true"; a missing
			// property or any other value is stored as "false".
			if (prop != null && prop.indexOf("true") != -1)
				info.put("mmapi_mixing", "true");
			else
				info.put("mmapi_mixing", "false");

			prop = System.getProperty("supports.audio.capture");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("mmapi_audio_capture", "true");
			else
				info.put("mmapi_audio_capture", "false");

			prop = System.getProperty("supports.video.capture");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("mmapi_video_capture", "true");
			else
				info.put("mmapi_video_capture", "false");

			prop = System.getProperty("supports.recording");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("mmapi_recording", "true");
			else
				info.put("mmapi_recording", "false");

			// Encoding and content lists are copied verbatim, with "None" when the property is
			// absent.
			prop = System.getProperty("audio.encodings");
			if (prop != null)
				info.put("mmapi_audio_encodings", prop);
			else
				info.put("mmapi_audio_encodings", "None");

			prop = System.getProperty("video.encodings");
			if (prop != null)
				info.put("mmapi_video_encodings", prop);
			else
				info.put("mmapi_video_encodings", "None");

			prop = System.getProperty("video.snapshot.encodings");
			if (prop != null)
				info.put("mmapi_snapshot_encodings", prop);
			else
				info.put("mmapi_snapshot_encodings", "None");

			prop = System.getProperty("streamable.contents");
			if (prop != null)
				info.put("mmapi_streamable_contents", prop);
			else
				info.put("mmapi_streamable_contents", "None");
		} while (false);
	}

	/**
	 * Collects the information about the supported Bluetooth version
	 */ 
	public void collectBluetooth()
	{
		String prop;

		prop = System.getProperty("bluetooth.api.version");
		if (prop != null)
		{
			info.put("bluetooth", "true");
			info.put("bluetooth_version", prop);

			// OBEX is only looked up when the Bluetooth version property exists; otherwise no
			// obex_version key is written.
			prop = System.getProperty("obex.api.version");
			if (prop != null)
				info.put("obex_version", prop);
			else
				info.put("obex_version", "N/A");

			prop = System.getProperty("bluetooth.master.switch");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("bluetooth_master_switch", "true");
			else
				info.put("bluetooth_master_switch", "false");

			prop = System.getProperty("bluetooth.connected.inquiry.scan");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("bluetooth_connected_inquiry_scan", "true");
			else
				info.put("bluetooth_connected_inquiry_scan", "false");

			prop = System.getProperty("bluetooth.connected.page.scan");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("bluetooth_connected_page_scan", "true");
			else
				info.put("bluetooth_connected_page_scan", "false");

			prop = System.getProperty("bluetooth.connected.inquiry");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("bluetooth_connected_inquiry", "true");
			else
				info.put("bluetooth_connected_inquiry", "false");

			prop = System.getProperty("bluetooth.connected.page");
			if (prop != null && prop.indexOf("true") != -1)
				info.put("bluetooth_connected_page", "true");
			else
				info.put("bluetooth_connected_page", "false");

			// These numeric limits are stored as raw strings and only when present; when a
			// property is absent no key is written, so get returns "" for it.
			prop = System.getProperty("bluetooth.sd.attr.retrievable.max");
			if (prop != null)
				try
				{
					info.put("bluetooth_sd_attr_retrievable_max", prop);
				}
				catch (Throwable t) {}

			prop = System.getProperty("bluetooth.connected.devices.max");
			if (prop != null)
				try
				{
					info.put("bluetooth_connected_devices_max", prop);
				}
				catch (Throwable t) {}

			prop = System.getProperty("bluetooth.l2cap.receiveMTU.max");
			if (prop != null)
				try
				{
					info.put("bluetooth_l2cap_receiveMTU_max", prop);
				}
				catch (Throwable t) {}

			prop = System.getProperty("bluetooth.sd.trans.max");
			if (prop != null)
				try
				{
					info.put("bluetooth_sd_trans_max", prop);
				}
				catch (Throwable t) {}
		}
		else
			try
			{
				// Without the version property, the presence of javax.bluetooth.UUID is taken as
				// Bluetooth "1.0"; the nested catch means a failed BluetoothInfoCollector load
				// leaves bluetooth as "true".
				Class.forName("javax.bluetooth.UUID");
				info.put("bluetooth", "true");
				info.put("bluetooth_version", "1.0");
				try
				{
					InfoCollector col = (InfoCollector)Class.forName("BluetoothInfoCollector").newInstance();
					col.collect(this);
				}
				catch (Throwable t) {}
			}
			catch (Throwable t)
			{
				// Reached only when the UUID class probe or the puts before the nested try fail.
				info.put("bluetooth", "false");
				info.put("bluetooth_version", "No");
			}

	}

	public void collectPim()
	{
		String prop;

		prop = System.getProperty("microedition.pim.version");
		if (prop != null)
		{
			info.put("pim", "true");
			info.put("pim_version", prop);
		}
		else
		{
			info.put("pim", "false");
			info.put("pim_version", "No");

		}

	}

	/**
	 * Collects the information about the supported FileConnection version
	 */ 
	public void collectFileConnection()
	{
		String prop;

		// Results are stored under the short keys "fc" and "fc_version".
		prop = System.getProperty("microedition.io.file.FileConnection.version");
		if (prop != null)
		{
			info.put("fc", "true");
			info.put("fc_version", prop);
		}
		else
		{
			info.put("fc", "false");
			info.put("fc_version", "No");

		}

	}

	/**
	 * Verifies the presence of the SVG package
	 */ 
	public void collectSvg()
	{
		try
		{
            // SVG is detected only by class presence, so the version is a fixed "1.0" and is not
            // read from the platform.
            Class.forName("javax.microedition.m2g.SVGAnimator");
			info.put("svg", "true");
			info.put("svg_version", "1.0");
		}
		catch (Throwable t)
		{
			info.put("svg", "false");
			info.put("svg_version", "No");
		}
	}

	/** 
	 * Collects the information about the supported WMA version
	 */ 
	public void collectWma()
	{
		// No SMSC address is obtained, so detection relies on the class lookups below.
		String prop = null;
		if (prop != null)
		{
			info.put("wma", "true");
			info.put("wma_version", "1.1");
			info.put("wma_smsc", prop);

			// Now we can separate between the single versions of WMA.
			// We do this by finding SizeExceededException class, which appeared in 2.0.
			try
			{
				Class.forName("javax.wireless.messaging.SizeExceededException");
				info.put("wma", "true");
				info.put("wma_version", "2.0");
			}
			catch (Throwable t) {}
		}
		else
		{
			// The SMSC entry is set to "N/A". MessageConnection presence gives version "1.1",
			// which is raised to "2.0" if SizeExceededException also loads; a failure of the inner
			// probe keeps "1.1".
			info.put("wma_smsc", "N/A");
			try
			{
				Class.forName("javax.wireless.messaging.MessageConnection");
				info.put("wma", "true");
				info.put("wma_version", "1.1");
				try
				{
					// To check for 2.0 - nevertheless there is no appropriate property
					// to do that we verify it by the corressponding class presence
					Class.forName("javax.wireless.messaging.SizeExceededException");
					info.put("wma", "true");
					info.put("wma_version", "2.0");
				}
				catch (Throwable fatal) {}
			}
			catch (Throwable fatal)
			{
				info.put("wma", "false");
				info.put("wma_version", "No");
			}
		}
	}
	
	public void collectLocation()
	{
		String prop;

		// Same pattern as the other version probes: "true" plus the version value, or "false" and
		// "No".
		prop = System.getProperty("microedition.location.version");
		if (prop != null)
		{
			info.put("location", "true");
			info.put("location_version", prop);
		}
		else
		{
			info.put("location", "false");
			info.put("location_version", "No");

		}

	}

	public void collectSip()
	{
		String prop;

		prop = System.getProperty("microedition.sip.version");
		if (prop != null)
		{
			info.put("sip", "true");
			info.put("sip_version", prop);
		}
		else
		{
			info.put("sip", "false");
			info.put("sip_version", "No");

		}

	}

	public void collectAmms()
	{
		String prop;

		prop = System.getProperty("microedition.amms.version");
		if (prop != null)
		{
			info.put("amms", "true");
			info.put("amms_version", prop);

			// Capabilities are matched as substrings of one property, for example "music audio3d
			// camera tuner"; when it is absent, none of the amms sub-keys are written.
			String s = System.getProperty("supports.mediacapabilities"); 
			if (s != null)
			{
				if (s.indexOf("music") != -1)
					info.put("amms_music", "true");
				else
					info.put("amms_music", "false");

				if (s.indexOf("audio3d") != -1)
				{
					info.put("amms_audio3d", "true");
					String s2 = System.getProperty("audio3d.simultaneouslocations");
					if (s2 != null)
						try
						{
							// The location count is stored as the raw string; the catch would
							// store "0" instead.
							info.put("amms_audio3d_simultaneouslocations", s2);
						}
						catch (Throwable fatal)
						{
							info.put("amms_audio3d_simultaneouslocations", "0");
						}
				}
				else
					info.put("amms_audio3d", "false");

				if (s.indexOf("imageencoding") != -1)
					info.put("amms_imageencoding", "true");
				else
					info.put("amms_imageencoding", "false");

				if (s.indexOf("imagepostprocessing") != -1)
					info.put("amms_imagepostprocessing", "true");
				else
					info.put("amms_imagepostprocessing", "false");

				if (s.indexOf("camera") != -1)
				{
					info.put("amms_camera", "true");

					// Let's start with cameras orientations
					String s_or = System.getProperty("camera.orientations");
					// For "devcam0:inwards devcam1:outwards", i is the first colon and j the
					// second. Searching from j finds "outwards" for camera1, then cutting at j
					// leaves "devcam0:inwards devcam1", which gives "inwards" for camera0. With a
					// single colon only camera0 is set, and with no colon nothing is written.
					if (s_or != null)
					{
						int i;
						if ((i = s_or.indexOf(":")) != -1)
						{
							int j;
							if ((j = s_or.indexOf(":", i+1)) != -1)
							{
								if (s_or.indexOf("inwards", j) != -1)
									info.put("amms_camera1_orientation", "inwards");
								else if (s_or.indexOf("outwards", j) != -1)
									info.put("amms_camera1_orientation", "outwards");
								else if (s_or.indexOf("unknown", j) != -1)
									info.put("amms_camera1_orientation", "unknown");
								else
									info.put("amms_camera1_orientation", "N/A");
								s_or = s_or.substring(0, j);
							}

							if (s_or.indexOf("inwards") != -1)
								info.put("amms_camera0_orientation", "inwards");
							else if (s_or.indexOf("outwards") != -1)
								info.put("amms_camera0_orientation", "outwards");
							else if (s_or.indexOf("unknown") != -1)
								info.put("amms_camera0_orientation", "unknown");
							else
								info.put("amms_camera0_orientation", "N/A");
						}
					}

					// Now let's check cameras resolution
					String s_res = System.getProperty("camera.resolutions");
					// For "devcam0:640x480 devcam1:320x240", j is the colon at index 23, and the
					// "x" after it is at 27, so camera1 gets width "320"; no space follows, so the
					// height is the rest, "240".
					if (s_res != null)
					{
						int i;
						if ((i = s_res.indexOf(":")) != -1)
						{
							int j;
							if ((j = s_res.indexOf(":", i+1)) != -1)
							{
								int k;
								if ((k = s_res.indexOf("x", j+1)) != -1)
								{
									try
									{
										info.put("amms_camera1_res_width", s_res.substring(j+1, k));
										int m;
										if ((m = s_res.indexOf(" ", k)) != -1)
											info.put("amms_camera1_res_height", s_res.substring(k+1, m));
										else
											info.put("amms_camera1_res_height", s_res.substring(k+1));
									}
									catch (Throwable fatal)
									{
										// Any substring failure records both dimensions as "0"
										// rather than leaving a partial entry.
										info.put("amms_camera1_res_width", "0");
										info.put("amms_camera1_res_height", "0");
									}
								}
								// Cutting at the first space leaves "devcam0:640x480", so the next
								// lookup, starting after the first colon, gives camera0 width
								// "640" and height "480".
								s_res = s_res.substring(0, s_res.indexOf(" "));
							}

							int k;
							if ((k = s_res.indexOf("x", i+1)) != -1)
							{
									try
									{
										info.put("amms_camera0_res_width", s_res.substring(i+1, k));
										int m;
										if ((m = s_res.indexOf(" ", k)) != -1)
											info.put("amms_camera0_res_height", s_res.substring(k+1, m));
										else
											info.put("amms_camera0_res_height", s_res.substring(k+1));
									}
									catch (Throwable fatal)
									{
										info.put("amms_camera0_res_width", "0");
										info.put("amms_camera0_res_height", "0");
									}
							}
						}
					}
				}
				else
					info.put("amms_camera", "false");

				if (s.indexOf("tuner") != -1)
				{
					info.put("amms_tuner", "true");
					String s2 = System.getProperty("tuner.modulations");
					if (s2 != null)
					{
						// Modulations are matched as substrings, so any value containing "fm" or
						// "am" sets the matching flag; without the property, neither key is
						// written.
						if (s2.indexOf("fm") != -1)
							info.put("amms_tuner_fm", "true");
						else
							info.put("amms_tuner_fm", "false");

						if (s2.indexOf("am") != -1)
							info.put("amms_tuner_am", "true");
						else
							info.put("amms_tuner_am", "false");
					}
				}
				else
					info.put("amms_tuner", "false");
			}

			// Sample rates are recorded only when both AMMS and this property are present, and are
			// left out otherwise.
			prop = System.getProperty("audio.samplerates");
			if (prop != null)
				info.put("amms_audio_samplerates", prop);

		}
		else
		{
			info.put("amms", "false");
			info.put("amms_version", "No");
		}

	}

	public void collectJtwi()
	{
		String prop;

		// Same presence pattern: "true" plus the version value, or "false" and "No".
		prop = System.getProperty("microedition.jtwi.version");
		if (prop != null)
		{
			info.put("jtwi", "true");
			info.put("jtwi_version", prop);
		}
		else
		{
			info.put("jtwi", "false");
			info.put("jtwi_version", "No");

		}

	}

	public void collectSatsa()
	{
		String prop;

		// If microedition.smartcardslots is absent, fall back to checking
		// for a security class that SATSA provides
		prop = System.getProperty("microedition.smartcardslots");
		if (prop != null)
		{
			info.put("satsa", "true");
			info.put("satsa_version", "1.0");
		}
		else try
		{
			// In this fallback, loading the security class counts as SATSA, and the version is
			// fixed at "1.0".
			Class.forName("java.security.GeneralSecurityException");
			info.put("satsa", "true");
			info.put("satsa_version", "1.0");
		}
		catch (Throwable t)
		{
			info.put("satsa", "false");
			info.put("satsa_version", "No");
		}
	}

	/**
	 * Verifies presence of WebParsers package
	 */
	public void collectWebParser()
	{
		try
		{
			// Web parser support is inferred from loading a SAX exception class, so the version is
			// fixed at "1.0".
			Class.forName("org.xml.sax.SAXParseException");
			info.put("webparser", "true");
			info.put("webparser_version", "1.0");
		}
		catch (Throwable t)
		{
			info.put("webparser", "false");
			info.put("webparser_version", "No");
		}
	}

	/**
	 * Verifies presence of WebRPC package
	 */
	public void collectWebRpc()
	{
		try
		{
			// Web RPC support is inferred from loading java.rmi.RemoteException, with a fixed
			// version of "1.0".
			Class.forName("java.rmi.RemoteException");
			info.put("webrpc", "true");
			info.put("webrpc_version", "1.0");
		}
		catch (Throwable t)
		{
			info.put("webrpc", "false");
			info.put("webrpc_version", "No");
		}
	}

	/******************* static methods section **********************/

	/**
	 * Gets the key value from the hashtable.
	 * @param key key
	 * @return string value
	 */
	public static String get(String key)
	{
		// A missing key returns "" instead of null, so callers can display the result directly.
		// The cast relies on every stored value being a String, which holds for all puts shown
		// here and for setProperty.
		if (info.get(key) == null)
			return "";
		return (String)info.get(key);
	}

	/**
	 * Checks whether a feature is enabled or disabled.
	 * @param key key
	 * @return boolean yes/no
	 */
	public static boolean isEnabled(String key)
	{
		// The entry is true when its text contains "true"; "false", "No", "N/A" and missing keys
		// all give false.
		String x = (String)info.get(key);
		if (x != null && x.indexOf("true") != -1)
			return true;
		else
			return false;
	}

	public static void setProperty(String prop, String value)
	{
		// Hashtable rejects null keys and values with a NullPointerException, so a null argument
		// is ignored and the table is left unchanged.
		if (prop != null && value != null)
		{
			info.put(prop, value);
		}
	}

}
