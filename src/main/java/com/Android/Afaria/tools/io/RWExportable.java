package com.Android.Afaria.tools.io;

//lets us read/write/exchange data with simple wrappers based on this file
public abstract class RWExportable extends ExportableHelper implements Exportable {
}
