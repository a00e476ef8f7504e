/*
 * Unpacks every entry of a zip file into a directory and creates missing folders along the way. It
 * returns true only when every entry was written. It returns false on the first entry whose
 * resolved path falls outside the directory, and on any exception, whose stack trace is printed.
 * Entries written before a rejected one stay on disk.
 */
package com.dallenia.p2m.plugin.campaign;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Takes zip archive and unzips it to a given directory
 */
public class ZipExtractor {

    public static boolean extractZip(String inputFile, String outputDir) {
    	try {
          // The trailing slash makes outputDir + entry name a child path; without it, "out" plus
          // "a.txt" would become "outa.txt".
          if (outputDir.endsWith("/") == false){ outputDir = outputDir  + "/";}
          String rootPath = new File(outputDir).getCanonicalPath();
          try (ZipInputStream zin = new ZipInputStream(new FileInputStream(inputFile))) {
          ZipEntry entry = null;
          while ((entry = zin.getNextEntry()) != null) {
            // reject entries that would be written outside the output directory
            String entryPath = new File(outputDir + entry.getName()).getCanonicalPath();
            // Comparing against rootPath plus a separator also rejects a sibling such as /o2/x,
            // which shares the text prefix /o.
            if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPath + File.separator)) {
              zin.close();
              return false;
            }
            if(entry.isDirectory()) {
              File dir = new File(outputDir + entry.getName());
              if(!dir.isDirectory())
                dir.mkdirs();
            } else {
              File parent = new File(outputDir + entry.getName()).getParentFile();
              // Parent folders are created here because an archive may list a file before its
              // directory entry, or omit the directory entry entirely.
              if (parent != null && !parent.isDirectory())
                parent.mkdirs();
              try (FileOutputStream out = new FileOutputStream(outputDir + entry.getName());
                   BufferedOutputStream bout = new BufferedOutputStream(out, 2048)) {
              byte[] b = new byte[2048];
              int len = 0;
              // Copies up to 2048 bytes per read until read returns -1 at the end of the current
              // entry.
              while ((len = zin.read(b, 0, b.length)) != -1) {
                bout.write(b, 0, len);
              }
              bout.flush(); bout.close();
              }
              zin.closeEntry();
            }
          }
          zin.close();
          return true;
          }
        } catch(Exception e) {
          e.printStackTrace();
        }
    	
    	return false;    	
    }
}
