/*
 * Unchecked exception with a fixed message, thrown when an expected title view is absent.
 */
package com.jalrenia.amobile.tooltip.exception;

public class NoTitleViewRuntimeException extends RuntimeException {

       public NoTitleViewRuntimeException() {
           super("No title View found. Are you sure it exists?");
       }

   }
