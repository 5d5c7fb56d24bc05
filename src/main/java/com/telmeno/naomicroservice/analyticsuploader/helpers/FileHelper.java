/*
 * Static helpers that read and write whole text files as UTF-8. Both write methods share one
 * routine, which creates missing parent folders and then either appends or truncates.
 */
package com.telmeno.naomicroservice.analyticsuploader.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text files in UTF-8. Writes create the missing parent folders.
 */
public class FileHelper
{
    public static boolean exist( String path ) {
        return new File( path ).exists();
    }

    public static void addStringToFile( String text, String path ) throws IOException {
        write( text, path, true );
    }

    public static void writeStringAsFile( String text, String path ) throws IOException {
        write( text, path, false );
    }

    /**
     * Reads the whole file into memory at once; a missing file surfaces as an IOException.
     */
    public static String readFileAsString( String path ) throws IOException {
        return new String( Files.readAllBytes( new File( path ).toPath() ), StandardCharsets.UTF_8 );
    }

    private static void write( String text, String path, boolean append ) throws IOException {
        File file = new File( path );
        // The path needs a parent folder: for a bare file name getParentFile() is null. The result
        // of mkdirs is ignored, so a folder that could not be made shows up as the
        // FileOutputStream IOException.
        file.getParentFile().mkdirs();
        try ( OutputStream out = new FileOutputStream( file, append ) ) {
            out.write( text.getBytes( StandardCharsets.UTF_8 ) );
        }
    }
}
