/*
 * Offers static verbose, debug, info, warning and error logging calls whose bodies are all empty,
 * so every call has no effect.
 */
package me.gall.totalpay.android.log;

public class Logger2 {

    static public void logVerbose(String Tag,String Msg){
    }
    
    static public void logDebug(String Tag,String Msg){
    }
    
    static public void logInfo(String Tag,String Msg){
    }
    
    static public void logWarning(String Tag,String Msg){
    }
    
    static public void logError(String Tag,String Msg){
    }
}
