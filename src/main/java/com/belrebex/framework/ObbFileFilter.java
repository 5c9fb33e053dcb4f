/*
 * Accepts only file names ending in "_core.obb"; the directory is ignored and a null name is
 * rejected.
 */
package com.belrebex.framework;

import java.io.File;
import java.io.FilenameFilter;

public final class ObbFileFilter implements FilenameFilter {
  @Override
  public boolean accept( final File aDir,
                         final String aName )
  {
    if (aName != null)
    {
      if (aName.endsWith("_core.obb") )
      {
        return true;
      }
    }

    return false;
  }
}
