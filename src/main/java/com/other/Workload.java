/*
 * Holds one pending write: the client, the response text, and a filename that stays null unless
 * the three-argument constructor is used.
 */
package com.other;

public class Workload {
   public ClientStruct mClientStruct;
   public String mResponse;
   public String mFilename = null;

   public Workload(ClientStruct cs, String response) {
     mClientStruct = cs;
     mResponse = response;
   }

   public Workload(ClientStruct cs, String response, String filename) {
     this(cs, response);
     mFilename = filename;
   }
}
