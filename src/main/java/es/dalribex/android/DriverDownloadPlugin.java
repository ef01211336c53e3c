package es.dalribex.android;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin Capacitor "DriverDownload", registrado por MainActivity. */
@CapacitorPlugin(name = "DriverDownload")
public class DriverDownloadPlugin extends Plugin {
}
