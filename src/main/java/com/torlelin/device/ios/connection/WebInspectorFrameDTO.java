/*
 * Serializable frame record built from public fields, linked back to its owning page through
 * parentPage.
 */
package com.torlelin.device.ios.connection;

import java.io.Serializable;

public class WebInspectorFrameDTO implements WebInspectorTarget, Serializable {
    public static final String MAIN_FRAME_ID = "0.1";

    public String name;
    private String id;
    public String parentId;
    public String url;
    public String securityOrigin;
    public String executionContextId;
    public String executionContextName;
    private String frameId;
    public String loaderId;
    public String mimeType;

    public WebInspectorPageDTO parentPage;

    public String getId() {
        // Prefers id and falls back to frameId when id is null; if both are null the result is
        // null.
        return id != null ? id : frameId;
    }
}
