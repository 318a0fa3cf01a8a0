package com.lansafen.derick.domain;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A local setting row, saved by LoginActivity and read by DbHelper.getSettingValue.
 */
@Table(name = "setting")
public class Setting {
    @Column(name = "id", isId = true, autoGen = true)
    public int id;

    @Column(name = "item")
    public String item;

    @Column(name = "value")
    public String value;

    public Setting() {
    }

    public Setting(String item, String value) {
        this.item = item;
        this.value = value;
    }

    /**
     * DbHelper reads the value through toString().
     */
    @Override
    public String toString() {
        return value;
    }
}
