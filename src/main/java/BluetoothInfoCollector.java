import javax.bluetooth.LocalDevice;

/**
 * Class, that requests Bluetooth device's data from the device.
 *
 */

public class BluetoothInfoCollector extends InfoCollector {

   /**
    * Default constructor.
    *
    */

    public BluetoothInfoCollector() {
    }


    /**
     * Collects data about Bluetooth device's properties.
     *
     * @param platformInfo platformInfo about tested device
     */
    public void collect(PlatformInfo platformInfo) {
        // "N/A" stands in when the property is absent, so obex_version is always set.
        String obexApiVersion = LocalDevice.getProperty("obex.api.version");
        if (obexApiVersion != null) {
            PlatformInfo.setProperty("obex_version", obexApiVersion);
        } else {
            PlatformInfo.setProperty("obex_version", "N/A");
        }
        // Bluetooth master switch
        String btMasterSwitch = LocalDevice.getProperty("bluetooth.master.switch");
        // This is a substring test, so any value containing "true" counts as true. Null or any
        // other value gives "false", so each of these five flags is always set.
        if ((btMasterSwitch != null) &&
            (btMasterSwitch.indexOf("true") != -1)) {
            PlatformInfo.setProperty("bluetooth_master_switch", "true");
        } else {
            PlatformInfo.setProperty("bluetooth_master_switch", "false");
        }
        // Bluetooth connected inquiry scan
        String btInquiryScan = LocalDevice.getProperty("bluetooth.connected.inquiry.scan");
        if ((btInquiryScan != null) &&
            (btInquiryScan.indexOf("true") != -1)) {
            PlatformInfo.setProperty("bluetooth_connected_inquiry_scan", "true");
        } else {
            PlatformInfo.setProperty("bluetooth_connected_inquiry_scan", "false");
        }
        // Bluetooth connected page scan
        String btPageScan = LocalDevice.getProperty("bluetooth.connected.page.scan");
        if ((btPageScan != null) &&
            (btPageScan.indexOf("true") != -1)) {
            PlatformInfo.setProperty("bluetooth_connected_page_scan", "true");
        } else {
            PlatformInfo.setProperty("bluetooth_connected_page_scan", "false");
        }
        // Bluetooth connected inquiry
        String btInquiry = LocalDevice.getProperty("bluetooth.connected.inquiry");
        if ((btInquiry != null) &&
            (btInquiry.indexOf("true") != -1)) {
            PlatformInfo.setProperty("bluetooth_connected_inquiry", "true");
        } else {
            PlatformInfo.setProperty("bluetooth_connected_inquiry", "false");
        }
        // Bluetooth connected page
        String btPage = LocalDevice.getProperty("bluetooth.connected.page");
        if ((btPage != null) &&
            (btPage.indexOf("true") != -1)) {
            PlatformInfo.setProperty("bluetooth_connected_page", "true");
        } else {
            PlatformInfo.setProperty("bluetooth_connected_page", "false");
        }
        // Bluetooth maximum number a service attribute can be retrieved at one time
        String btSdAttrRetrievableMax = LocalDevice.getProperty("bluetooth.sd.attr.retrievable.max");
        // Numeric limits are copied unchanged as strings. An absent property leaves no entry. An
        // exception from setProperty is ignored, so it does not stop the remaining properties from
        // being recorded.
        if (btSdAttrRetrievableMax != null) {
            try {
                PlatformInfo.setProperty("bluetooth_sd_attr_retrievable_max",
                                             btSdAttrRetrievableMax);
            } catch (Exception exc) {
            }
        }
        // Bluetooth maximum number of devices allowed to connect
        // to this device at any one time
        String btConnectedDevicesMax = LocalDevice.getProperty("bluetooth.connected.devices.max");
        if (btConnectedDevicesMax != null) {
            try {
                PlatformInfo.setProperty("bluetooth_connected_devices_max",
                                             btConnectedDevicesMax);
            } catch (Exception exc) {
            }
        }
        // Bluetooth maximum number L2CAP receive MTU value
        String btL2CapRcvMtuMax = LocalDevice.getProperty("bluetooth.l2cap.receiveMTU.max");
        if (btL2CapRcvMtuMax != null) {
            try {
                PlatformInfo.setProperty("bluetooth_l2cap_receiveMTU_max",
                                             btL2CapRcvMtuMax);
            } catch (Exception exc) {
            }
        }
        // Bluetooth maximum number of outstanding transactions per service record
        // that the platform can support at any one time
        String btSdTransMax = LocalDevice.getProperty("bluetooth.sd.trans.max");
        if (btSdTransMax != null) {
            try {
                PlatformInfo.setProperty("bluetooth_sd_trans_max",
                                             btSdTransMax);
            } catch (Exception exc) {
            }
        }
    }
}
