/*
 * Posts text messages to the shared bus from GlobalBus, wrapped as InternalMessage. The error
 * variant parses a JSON body as ErrorResponse and posts its reason. If the text can't be parsed,
 * or has no error object, it posts a fixed fallback message instead.
 */
package com.norridex.drive.utils.OttoUtils;

import com.norridex.drive.api.ErrorResponse;
import com.norridex.drive.utils.GlobalBus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class OttoMessage {

    public static void sendOttoMessage(String msg){
       // Delivered to every subscriber registered for InternalMessage on the same bus.
       ResponseEvent.InternalMessage mes = new ResponseEvent.InternalMessage(msg);
       GlobalBus.getBus().post(mes);
   }

   public static void sendOttoErrorMessage(String err){
        Gson gson = new Gson();
       ResponseEvent.InternalMessage mes;
       try {
           ErrorResponse gsonObj = gson.fromJson(err, ErrorResponse.class);
           // Gson returns null for null or empty input, so both of those fall through to the
           // fallback. A present error with a null reason still posts a message whose text is
           // null.
           if (gsonObj != null && gsonObj.getError() != null) {
               String errorMessage = gsonObj.getError().getReason();
               mes = new ResponseEvent.InternalMessage(errorMessage);
           } else {
               mes = new ResponseEvent.InternalMessage("An Unknown error occurred");
           }
       } catch (IllegalStateException | JsonSyntaxException e) {
           mes = new ResponseEvent.InternalMessage("An Unknown error occurred");
       }
       GlobalBus.getBus().post(mes);

   }
}
