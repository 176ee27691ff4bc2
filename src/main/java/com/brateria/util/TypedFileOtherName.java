package com.brateria.util;

import java.io.File;

import retrofit.mime.TypedFile;

/**
 * A {@link retrofit.mime.TypedFile} that reports a file name other than the one of the file itself.
 */
public class TypedFileOtherName extends TypedFile {

    /** Overwritten file name without overwriting the file itself. */
    private String alternativeFilename;


    public TypedFileOtherName(String mimeType, File file, String alternativeFilename) {
        super(mimeType, file);

        this.alternativeFilename = alternativeFilename;
    }

    /**
     * Only the reported name changes. The contents are still read from the file given to the
     * constructor.
     */
    @Override
    public String fileName() {
        return alternativeFilename;
    }
}
