/*
 * Declares a class with only a no-argument constructor that does nothing.
 */
package com.jalrenia.amobile.logic;

public class GetMessageFromServer {
    public GetMessageFromServer(){

    }
}
