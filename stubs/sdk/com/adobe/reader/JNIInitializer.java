// Stand-in for the second PDF engine's native-library loader (com.adobe.reader, not served by any
// registry), written from pdf/TetraPdfLibrary. The stand-in engine (ARViewer, PageView) is plain
// Java, so there is no native library to load and it is always ready.
package com.adobe.reader;

public final class JNIInitializer
{
    private JNIInitializer()
    {
    }

    public static boolean ensureInit(String libraryPath)
    {
        return true;
    }
}
