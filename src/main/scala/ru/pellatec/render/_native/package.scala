/*
 * Loads the modelmaker native library by platform-resolved name via System.loadLibrary.
 */
package ru.pellatec.render

package object _native {
  def loadLibraries = {
    System.loadLibrary("modelmaker")
  }
}
