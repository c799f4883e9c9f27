/*
 * Stand-in for the JDK's old com.sun.image.codec.jpeg.JPEGDecodeParam, which Java 17 no longer has.
 * metadata-extractor names it in an overload that the app never calls; javac only needs the type.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
}
