/*
 * A serializable type with no state beyond its version constant.
 */
package de.jaldavo.firemergency.alarmmonitor.data;

import java.io.Serializable;

/**
 * A road block.
 */
public class RoadBlock implements Serializable {

    private static final long serialVersionUID = 1L;
}
