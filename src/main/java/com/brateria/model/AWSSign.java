/*
 * Carries six string fields (key, acl, content type, access key id, policy and signature) with a
 * hand-written Gson adapter that maps them to JSON keys, using content-type for contentType.
 * toString serializes through the shared Gson from GsonUtils, so its output follows whatever
 * adapter that instance uses for this class.
 */
package com.brateria.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brateria.util.GsonUtils;

import java.io.IOException;

public class AWSSign {
	private String key;
	private String acl;
	private String contentType;
	private String AWSAccessKeyId;
	private String policy;
	private String signature;
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getAcl() {
		return acl;
	}
	public void setAcl(String acl) {
		this.acl = acl;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getAWSAccessKeyId() {
		return AWSAccessKeyId;
	}
	public void setAWSAccessKeyId(String aWSAccessKeyId) {
		AWSAccessKeyId = aWSAccessKeyId;
	}
	public String getPolicy() {
		return policy;
	}
	public void setPolicy(String policy) {
		this.policy = policy;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	@Override
	public String toString() {
		return GsonUtils.uniqueInstance().toJson(this, getClass());
	}

	public static class TypeAdapter extends GsonUtils.BaseTypeAdapter<AWSSign> {

		/**
		 * Ignores the Gson because every field is a plain string with no nested adapter.
		 */
		public TypeAdapter(Gson gson) {
		}
		
		@Override
		public AWSSign read(JsonReader reader) throws IOException {
			reader.beginObject();
			AWSSign resp = new AWSSign();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("key".equals(name)) {
					resp.key = optString(reader, resp.key);
				} else if ("acl".equals(name)) {
					resp.acl = optString(reader, resp.acl);
				} else if ("content-type".equals(name)) {
					resp.contentType = optString(reader, resp.contentType);
				} else if ("AWSAccessKeyId".equals(name)) {
					resp.AWSAccessKeyId = optString(reader, resp.AWSAccessKeyId);
				} else if ("policy".equals(name)) {
					resp.policy = optString(reader, resp.policy);
				} else if ("signature".equals(name)) {
					resp.signature = optString(reader, resp.signature);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			return resp;
		}

		@Override
		public void write(JsonWriter writer, AWSSign resp) throws IOException {
			writer.beginObject();
				writer.name("key").value(resp.key);
				writer.name("acl").value(resp.acl);
				writer.name("content-type").value(resp.contentType);
				writer.name("AWSAccessKeyId").value(resp.AWSAccessKeyId);
				writer.name("policy").value(resp.policy);
				writer.name("signature").value(resp.signature);
			writer.endObject();
		}
		
	}
}
