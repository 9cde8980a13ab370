/*
 * Reports a user input error for a file whose path holds non-ASCII characters, quoting its
 * absolute path.
 */
package com.torlelin.image.agent;

import java.io.File;

public class NonAsciiCharactersInPathException extends InternalException {

    public NonAsciiCharactersInPathException(File file) {
        super(null, String.format("Path has non-ASCII characters - path: %s", file.getAbsolutePath()), InternalException.USER_INPUT_ERROR);
    }
}
