package com.obririx.tpms.bean;

import java.util.List;

/**
 * The device MAC list that get_mac_list returns.
 */
public class ResponeListData {
    /**
     * Entries are plain hex MACs without colons, e.g. C4000000000A.
     */
    private List<String> list;

    public List<String> getList() {
        return list;
    }
}
