/*
 * Builds an Attachment for Gson from a JSON object, reading each known key on its own. tags,
 * location, lowRes and original go back through the deserialization context to their list or
 * library types, while group, title, thumbnail and thumbnail_type are read as strings. A missing
 * key leaves the value the new Attachment already had, and unknown keys are ignored.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.attachment.AttachmentData;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.model.attachment.Location2;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class AttachmentDeserializer implements JsonDeserializer<Attachment>{

	@Override
	public Attachment deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		
		// typeOfT is passed along but parseAttachment never reads it.
		return parseAttachment(json, typeOfT, context);
	}
	
	public Attachment parseAttachment(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		// A Java null yields null, but a JSON value that is not an object, JSON null included,
		// makes getAsJsonObject throw IllegalStateException.
		if (json == null) return null;

		Attachment attachment = new Attachment();
		JsonObject jsonObject = json.getAsJsonObject();

		JsonElement jsonElement = jsonObject.get("tags");
		if (jsonElement != null) {
			// The anonymous TypeToken subclass keeps the List<String> generic type, so Gson builds
			// a list of strings rather than a raw list.
			Type listType = new TypeToken<List<String>>(){}.getType();
			attachment.setTagsList((List<String>) context.deserialize(jsonElement,
					listType));
		}

		jsonElement = jsonObject.get("location");
		if (jsonElement != null) {

			attachment.setLocation((Location2) context.deserialize(jsonElement,
					Location2.class));
		}

		jsonElement = jsonObject.get("lowRes");
		if (jsonElement != null) {
			// Both resolutions are read as the base AttachmentData, not AttachmentDataRecord, and
			// a JSON null reaches the setter as null.
			attachment.setLowResolution((AttachmentData) context.deserialize(jsonElement,
					AttachmentData.class));
		}

		jsonElement = jsonObject.get("original");
		if (jsonElement != null) {
			attachment.setOriginalResolution((AttachmentData) context.deserialize(jsonElement,
					AttachmentData.class));
		}

		jsonElement = jsonObject.get("group");
		if (jsonElement != null && !jsonElement.isJsonNull()) {
			// A JSON null arrives as JsonNull, not Java null, so it is skipped here and the
			// default stays. getAsString throws on arrays and objects.
			attachment.setGroup(jsonElement.getAsString());
		}

		jsonElement = jsonObject.get("title");
		if (jsonElement != null && !jsonElement.isJsonNull()) {
			attachment.setTitle(jsonElement.getAsString());
		}
		
		jsonElement = jsonObject.get("thumbnail");
		if (jsonElement != null && !jsonElement.isJsonNull()) {
			attachment.setThumbnail(jsonElement.getAsString());
		}
		
		jsonElement = jsonObject.get("thumbnail_type");
		if (jsonElement != null && !jsonElement.isJsonNull()) {
			attachment.setThumbnail_type(jsonElement.getAsString());
		}
		
		
		return attachment;
	}


}
