/*
 * Serializable record of one server packet: a code plus a version, an id, two string lists, a
 * version name and an update URL. Each constructor sets a subset of these and gives the rest
 * defaults: 0, new empty lists, a null name and an empty URL. There are no setters, and the
 * getters return the stored lists themselves.
 */
package ru.cylarix.sa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PacketData implements Serializable {

    /**
     * A fixed serialVersionUID keeps a previously written packetData.tmp readable while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 8524383262967822760L;

    private int version;

    private int code;

    private int anekId;

    private List<String> newAneksId;

    private List<String> aneksData;

    private String newVersionName;

    private String updateUrl;

    public PacketData(int version, int code, int anekId) {
        this.version = version;
        this.code = code;
        this.anekId = anekId;
        newAneksId = new ArrayList<>();
        aneksData = new ArrayList<>();
        newVersionName = null;
        updateUrl = "";
    }

    public int getAnekId() {
        return anekId;
    }

    public List<String> getAneksData() {
        return aneksData;
    }

    public int getCode() {
        return code;
    }

    public List<String> getNewAneksId() {
        return newAneksId;
    }

    public String getNewVersionName() {
        return newVersionName;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public int getVersion() {
        return version;
    }

    public PacketData(int code) {
        this.code = code;
        version = 0;
        anekId = 0;
        newAneksId = new ArrayList<>();
        aneksData = new ArrayList<>();
        newVersionName = null;
        updateUrl = "";
    }

    /**
     * The given lists are stored as they are, not copied. MainActivity passes
     * Collections.emptyList(), which is immutable but serializable.
     */
    public PacketData(int code, List<String> newAneksId, List<String> aneksData) {
        this.code = code;
        this.newAneksId = newAneksId;
        this.aneksData = aneksData;
        version = 0;
        anekId = 0;
        newVersionName = null;
        updateUrl = "";
    }

    /**
     * The only constructor that sets newVersionName.
     */
    public PacketData(int code, String newVersionName) {
        this.code = code;
        this.newVersionName = newVersionName;
        version = 0;
        anekId = 0;
        newAneksId = new ArrayList<>();
        aneksData = new ArrayList<>();
        updateUrl = "";
    }

    /**
     * The String comes first here, which sets this apart from the (int, String) constructor; this
     * String is the update URL, not a version name.
     */
    public PacketData(String updateUrl, int code) {
        this.updateUrl = updateUrl;
        this.code = code;
        this.version = 0;
        this.anekId = 0;
        newVersionName = null;
        this.newAneksId = new ArrayList<>();
        this.aneksData = new ArrayList<>();
    }


}
