/*
 * Serializable wrapper around a list of page records.
 */
package com.torlelin.device.ios.connection;

import java.io.Serializable;
import java.util.List;

public class WebInspectorPagesDTO implements Serializable {
    public List<WebInspectorPageDTO> pages;
}
