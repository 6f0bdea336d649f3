// Stand-in for the second PDF engine's document view manager (com.adobe.reader, not served by any
// registry); pdf/TetraPdfDocument and TetraPdfLibrary only pass it to ARViewer.trimCache.
package com.adobe.reader;

public class ARDocViewManager
{
}
