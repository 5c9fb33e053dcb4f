/*
 * Orders two kinds of value. Kind 0 orders files by last-modified time, oldest first. Any other
 * kind orders byte arrays: shorter arrays come first, and arrays of equal length are ordered by
 * the first differing signed byte.
 */
package com.belrebex.framework;

import java.io.File;
import java.util.Comparator;

public final class ByteArrayOrFileComparator implements Comparator {
   public final int kind;

   public ByteArrayOrFileComparator(int type) {
      this.kind = type;
   }

   @Override
   public final int compare(Object o1, Object o2) {
      switch (this.kind) {
         case 0: {
            // Compare file modification times
            long t1 = ((File) o1).lastModified();
            long t2 = ((File) o2).lastModified();
            long diff = t1 - t2;
            if (diff > 0) {
               return 1;
            } else {
               return (diff < 0) ? -1 : 0;
            }
         }
         default: {
            // Compare byte arrays by length first, then byte by byte
            byte[] arr1 = (byte[]) o1;
            byte[] arr2 = (byte[]) o2;
            if (arr1.length == arr2.length) {
               for (int i = 0; i < arr1.length; i++) {
                  if (arr1[i] != arr2[i]) {
                     // Bytes are signed, so {1, -1} sorts before {1, 5} with a result of -6. When
                     // the lengths differ, lengths 1 and 2 give -1.
                     return arr1[i] - arr2[i];
                  }
               }
               return 0;
            } 
            return arr1.length - arr2.length;
         }
      }
   }
}
