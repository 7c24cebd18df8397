// Stand-in for the Instabug host SDK's network client: only the constructor the APM module's
// ServiceLocator calls; this app sends nothing to Instabug's servers.
package com.instabug.library.networkv2;

public class NetworkManager {
}
