/*
 * Holds a code type and accepts it only when it equals one of the two constants below.
 */
package com.talnodex.plugin.message;

public class CodeParams extends PluginParam{
    public final static String TYPE_BAR = "barCode";
    public final static String TYPE_QR = "qrCode";

    //条码类型 TYPE_BAR or TYPE_QR
    public String type;

    @Override
    public boolean isValid() {
        return TYPE_BAR.equals(this.type)||TYPE_QR.equals(this.type);
    }
}
