// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud:marketingcloudsdk),
// which is not served here. It keeps its state in memory and sends nothing.
package com.salesforce.marketingcloud.sfmcsdk;

public interface SFMCSdkInitializationListener {
    void onInitComplete(InitializationStatus status);
}
