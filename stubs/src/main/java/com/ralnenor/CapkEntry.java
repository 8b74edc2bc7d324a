package com.ralnenor;

/**
 * Stand-in for the walker (A200) reader library's CAPK entry: one certification authority public
 * key the reader holds, named by the card scheme's RID and the key index.
 */
public class CapkEntry {

    private final String rid;
    private final int index;

    public CapkEntry(String rid, int index) {
        this.rid = rid;
        this.index = index;
    }

    @Override
    public String toString() {
        return rid + "/" + HexUtil.toHex(index);
    }
}
