/*
 * Stand-in for JACOB's ActiveXComponent: COM cannot run here, so the object made with a ProgID is
 * played by a device stand-in: AddIn.DrvFR by DrvFR (Shtrih-M fiscal register), SBRFSRV.Server by
 * SbrfSrv (Sberbank pin pad). Only what the desk's device classes call is here.
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

public class ActiveXComponent {

    private final Device<?> device;

    public ActiveXComponent(String programId) {
        if ("AddIn.DrvFR".equals(programId)) {
            device = new DrvFR();
        } else if ("SBRFSRV.Server".equals(programId)) {
            device = new SbrfSrv();
        } else {
            // JACOB fails here with ComFailException, not IllegalStateException.
            throw new IllegalStateException("Can't get object clsid from progid " + programId);
        }
    }

    public void setProperty(String name, String value) {
        device.props.put(name, new Variant(value));
    }

    public void setProperty(String name, int value) {
        device.props.put(name, new Variant(value));
    }

    public void setProperty(String name, boolean value) {
        device.props.put(name, new Variant((Object) value));
    }

    public Variant getProperty(String name) {
        return device.get(name);
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).getString();
    }

    public int getPropertyAsInt(String name) {
        return getProperty(name).getInt();
    }

    public Variant invoke(String name) {
        return device.invoke(name, new Variant[0]);
    }

    public Variant invoke(String name, int arg) {
        return device.invoke(name, new Variant[] { new Variant(arg) });
    }

    public Variant invoke(String name, Variant[] args) {
        return device.invoke(name, args);
    }

    /**
     * Empty here; JACOB releases the COM object.
     */
    public void safeRelease() {
    }
}
