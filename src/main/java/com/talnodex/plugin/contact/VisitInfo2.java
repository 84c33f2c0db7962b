/*
 * Holds a visit's code, name and visit time, which can only be set through setters; the class
 * itself has no getters or JSON output.
 */
package com.talnodex.plugin.contact;

import com.talnodex.util.NoProguard;

@NoProguard
public class VisitInfo2 {
    private String code;
    private String name;
    private String visitTime;

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }
}
