package com.other;

/**
 * A simple class to hold an KeyedValue.
 */
public class KeyedValue {

     // Fields
     int key = -1;
     long value = -1;

     public KeyedValue (int key, long value) {
         this.key = key;
         this.value = value;
     }

     /**
      * If the text of o does not parse as a long, value stays at -1.
      */
     public KeyedValue (int key, Object o) {
        this.key    = key;
         try {
             value    = Long.parseLong(o.toString());
         } catch (NumberFormatException nfe) {
             // Keep the default value
         }
     }
 }
