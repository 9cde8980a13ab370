/*
 * Immutable description of a device skin: every field is public and final and is assigned once in
 * the constructor with no validation, so any value, including a null name, is kept as given. The
 * two SVG file ids are left out of Jackson JSON, but since they are not transient they still take
 * part in Java serialization.
 */
package com.torlelin.cloudagent.api.skins;

import com.torlelin.filestore.FileId;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.annotation.Nullable;

public class SkinInfo implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 7650933858783850275L;

    @JsonIgnore
    @Nullable
    public final FileId svgFileId;
    @JsonIgnore
    @Nullable
    public final FileId svg2021FileId;

    /**
     * Filled from the constructor's skinName parameter, so under Jackson's default naming the JSON
     * property is name.
     */
    public final String name;
    public final double scaleWidth;
    public final double scaleHeight;
    public final boolean defaultOrientationPortrait;
    public final boolean hasHoles;
    public final int fix;
    public final int paddingTop;
    public final int paddingBottom;
    public final int paddingLeft;
    public final int paddingRight;

    /**
     * Each of the three buttons is nullable, so readers must check it before use.
     */
    @Nullable
    public final SkinButtonInfo homeButton;

    @Nullable
    public final SkinButtonInfo menuButton;

    @Nullable
    public final SkinButtonInfo backButton;

    public SkinInfo(@Nullable FileId svgFileId,
                    @Nullable FileId svg2021FileId,
                    String skinName,
                    double scaleWidth,
                    double scaleHeight,
                    boolean defaultOrientationPortrait,
                    boolean hasHoles,
                    int fix,
                    int paddingTop,
                    int paddingBottom,
                    int paddingLeft,
                    int paddingRight,
                    @Nullable SkinButtonInfo homeButton,
                    @Nullable SkinButtonInfo menuButton,
                    @Nullable SkinButtonInfo backButton) {
        this.svgFileId = svgFileId;
        this.svg2021FileId = svg2021FileId;
        this.name = skinName;
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        this.defaultOrientationPortrait = defaultOrientationPortrait;
        this.hasHoles = hasHoles;
        this.fix = fix;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;

        this.homeButton = homeButton;
        this.menuButton = menuButton;
        this.backButton = backButton;
    }
}
