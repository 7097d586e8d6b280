/*
 * Converts a chat Message to and from a flat Gson JSON object for storage. deserialize and
 * serialize are the Gson entry points and only forward to deserializeMessage and serializeMessage,
 * which map each field to a fixed key such as msgid, thread_id or createdTs. Reading sets a field
 * only when its key is present; writing emits most keys unconditionally and skips customType, to
 * and attachments in the cases tested below. Members and attachments are nested lists handed back
 * to the Gson context, so any adapters registered for those element types apply.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles saving of an individual message using GSON serializer/deserializer.
 */
public class MessageTypeAdapter implements JsonDeserializer<Message>, JsonSerializer<Message> {

    @Override
    public Message deserialize(JsonElement json, Type typeOfT,
                               JsonDeserializationContext context) throws JsonParseException {
        // Forwards unchanged; deserializeMessage is public and gives the same result when called
        // directly.
        return deserializeMessage(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Message src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        return serializeMessage(src, typeOfSrc, context);
    }

    public Message deserializeMessage(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
        // Stays null when json is null, so a null input yields a null Message rather than an empty
        // one.
        Message messageBean = null;

        if (json != null) {
            messageBean = new Message();
            JsonElement element;
            // Gson throws IllegalStateException here if json is not an object, for example a bare
            // string or an array.
            JsonObject jobject = json.getAsJsonObject();
            element = jobject.get("msgid");
            // Each key is applied only when it is present and not JSON null, so absent keys leave
            // the Message's own defaults; a key written as null by serializeMessage therefore
            // reads back as unset.
            if(element != null && !element.isJsonNull()) {
                messageBean.setMsgId(element.getAsString());
            }

            element = jobject.get("thread_id");
            if(element != null && !element.isJsonNull()) {
                messageBean.setWindowId(element.getAsString());
            }

            element = jobject.get("type");
            if(element != null && !element.isJsonNull()) {
                messageBean.setType(element.getAsString());
            }

            element = jobject.get("customType");
            if(element != null && !element.isJsonNull()) {
                messageBean.setCustomType(element.getAsString());
            }

            element = jobject.get("from");
            if(element != null && !element.isJsonNull()) {
                messageBean.setFrom(element.getAsString());
            }

            element = jobject.get("to");
            if(element != null && !element.isJsonNull()) {
                messageBean.setTo(element.getAsString());
            }

            element = jobject.get("participant");
            if(element != null && !element.isJsonNull()) {
                messageBean.setParticipant(element.getAsString());
            }

            element = jobject.get("body");
            if(element != null && !element.isJsonNull()) {
                messageBean.setBody(element.getAsString());
            }

            element = jobject.get("isSender");
            if(element != null && !element.isJsonNull()) {
                messageBean.setIsSender(element.getAsBoolean());
            }

            element = jobject.get("lang");
            if(element != null && !element.isJsonNull()) {
                messageBean.setLang(element.getAsString());
            }

            element = jobject.get("read");
            if(element != null) {
                messageBean.setRead(element.getAsBoolean());
            }

            element = jobject.get("guestFirst");
            if(element != null && !element.isJsonNull()) {
                messageBean.setGuestFirst(element.getAsString());
            }

            element = jobject.get("guestLast");
            if(element != null && !element.isJsonNull()) {
                messageBean.setGuestLast(element.getAsString());
            }

            element = jobject.get("members");
            if(element != null && !element.isJsonNull()) {
                // The TypeToken carries the generic List<JID> type past erasure so the context
                // knows the element type; the cast to ArrayList relies on Gson building an
                // ArrayList for a List target.
                Type type = new com.google.gson.reflect.TypeToken<List<JID>>() {}.getType();
                messageBean.setMembers( (ArrayList<JID>)context.deserialize(element, type));
            }

            element = jobject.get("createdTs");
            if(element != null && !element.isJsonNull()) {
                messageBean.setCreatedTs(element.getAsLong());
            }
            element = jobject.get("updatedTs");
            if(element != null && !element.isJsonNull()) {
                messageBean.setUpdatedTs(element.getAsLong());
            }
            element = jobject.get("attachments");
            if(element != null && !element.isJsonNull()) {
                // Read as Attachment elements, while serializeMessage writes them as
                // AttachmentBean, so the stored JSON shape has to suit both types.
                Type type = new com.google.gson.reflect.TypeToken<List<Attachment>>() {}.getType();
                messageBean.setAttachmentsList((ArrayList<Attachment>)context.deserialize(element, type));
            }
        }
        return messageBean;
    }

    public JsonElement serializeMessage(Message src, Type typeOfSrc,
                                        JsonSerializationContext context) {
        // src must not be null and must have a non-null type, since both are dereferenced below.
        JsonObject jobject = new JsonObject();

        // addProperty stores a null value as JSON null, which deserializeMessage then skips.
        jobject.addProperty("msgid", src.getMsgId());
        jobject.addProperty("thread_id", src.getWindowId());
        jobject.addProperty("type", src.getType());
        // customType is omitted when null or empty, so an empty string reads back as unset instead
        // of empty.
        if(!TextUtils.isEmpty(src.getCustomType())){
            jobject.addProperty("customType", src.getCustomType());
        }
        jobject.addProperty("from", src.getFrom());
        // For type groupalias the to key is left out entirely; for example a groupalias message
        // round-trips with to unset.
        if(!src.getType().equals("groupalias")) {
            jobject.addProperty("to", src.getTo());
        }
        jobject.addProperty("participant", src.getParticipant());
        jobject.addProperty("body", src.getBody());
        jobject.addProperty("isSender", src.isSender());
        jobject.addProperty("lang", src.getLang());
        jobject.addProperty("guestFirst", src.getGuestFirst());
        jobject.addProperty("guestLast", src.getGuestLast());
        jobject.addProperty("msgStatus", src.getMsgStatus());

        Type type = new com.google.gson.reflect.TypeToken<List<JID>>() {}.getType();
        // Members are always written; a null list serializes to JSON null, which the reader skips.
        jobject.add("members", context.serialize(src.getMembers(), type));

        jobject.addProperty("createdTs", src.getCreatedTs());
        jobject.addProperty("updatedTs", src.getUpdatedTs());

        // The cast means src must be a MessageBean; any other Message subtype throws
        // ClassCastException here. Attachments are written only for a non-empty list, so an empty
        // list reads back as unset.
        if(((MessageBean) src).getAttachmentList() != null && ((MessageBean) src).getAttachmentList().size() > 0) {
            type = new com.google.gson.reflect.TypeToken<List<AttachmentBean>>() {}.getType();
            jobject.add("attachments", context.serialize(((MessageBean) src).getAttachmentList(), type));
        }

        return jobject;
    }
}
