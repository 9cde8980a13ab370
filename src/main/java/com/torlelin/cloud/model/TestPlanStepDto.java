/*
 * Holds one test plan step in public fields; validation requires a non-blank name of at most 255
 * characters.
 */
package com.torlelin.cloud.model;

import javax.annotation.Nullable;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

public class TestPlanStepDto {
    @NotBlank
    @Size(max = 255)
    public String name;

    public String description;

    public String expectedResult;

    @Nullable
    public String attachment;
}
