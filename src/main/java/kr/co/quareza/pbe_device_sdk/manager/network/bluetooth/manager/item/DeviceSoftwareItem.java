package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class DeviceSoftwareItem {

    public String mVersion;
    public String mReleaseDate;
    public String mName;
    public String mModel;
    public String mSerialNumber;

    public DeviceSoftwareItem(String version, String releaseDate, String name, String model, String serialNumber) {
        mVersion = version;
        mReleaseDate = releaseDate;
        mName = name;
        mModel = model;
        mSerialNumber = serialNumber;
    }

    /**
     * Weights the first three parts as hundreds, tens and ones, so {"1","2","3"} gives 123. Fewer
     * than three parts throws, and a part that is not a number throws NumberFormatException.
     */
    private int makeNum(String[] strVers) {
        int rtn = 0, mul = 100;
        if(strVers != null) {
            for(int i=0 ; i<3 ; i++, mul=mul/10) {
                rtn += Integer.parseInt(strVers[i]) * mul;
            }
        }
        return rtn;
    }

    public int getFirmwareVersion() {
        // Removes a run of letters and the dot before it, if any, so "1.2.3.beta" and "1.2.3beta"
        // become "1.2.3" before it is split on dots.
        String version = mVersion.replaceAll("\\.?[a-zA-Z]+", "");
        String[] versions = version.split("\\.");
        return makeNum(versions);
    }
}
