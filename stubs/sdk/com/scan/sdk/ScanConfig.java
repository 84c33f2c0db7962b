// Stand-in for the card-scan SDK's (com.scan.sdk) options: holds the label and flags.
package com.scan.sdk;

public class ScanConfig {
    private String label;
    private boolean enabled;
    private boolean visible;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
