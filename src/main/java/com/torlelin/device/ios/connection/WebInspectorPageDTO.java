/*
 * Serializable page record holding identifiers, title, app id, URL and its list of frame records.
 */
package com.torlelin.device.ios.connection;

import java.io.Serializable;
import java.util.List;

public class WebInspectorPageDTO implements WebInspectorTarget, Serializable {
    public int pageId;
    public int pageIndex;
    public String title;
    public String appId;
    public String url;
    public List<WebInspectorFrameDTO> frames;
}
