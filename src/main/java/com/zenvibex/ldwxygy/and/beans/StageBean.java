/*
 * One entry of the stage list: a value such as 201903, which the main screen shows as year 2019
 * and month 03. Label and status are write-only here, and checked marks the chosen stage.
 */
package com.zenvibex.ldwxygy.and.beans;

/**
 * 期数
 */
public class StageBean {

    private String value;
    private String label;
    private String status;
    private boolean checked;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
