/*
 * Answers each gson type lookup by comparing the requested raw class with a fixed set of model
 * classes. For a match it returns that class's nested TypeAdapter, wrapped to handle JSON null.
 * For any other class it returns null, which lets gson move on to its next factory. Each call
 * builds a new adapter from the same Gson, so nested fields resolve through gson again.
 */
package com.brateria.util;

import com.brateria.data.Contact;
import com.brateria.model.AWSSign;
import com.brateria.model.Channel;
import com.brateria.model.ContactsHashes;
import com.brateria.model.ContactsUploadRequest;
import com.brateria.model.ContactsUploadResponse;
import com.brateria.model.DeviceResponse;
import com.brateria.model.ErrorResponse;
import com.brateria.model.FavoritesResponse;
import com.brateria.model.FbLoginRequest;
import com.brateria.model.LoginResponse;
import com.brateria.model.Message;
import com.brateria.model.NotificationsOnOFFResponse;
import com.brateria.model.Paging;
import com.brateria.model.PhoneResponse;
import com.brateria.model.Post;
import com.brateria.model.PostChannelResponse;
import com.brateria.model.PostSummary;
import com.brateria.model.PostsResponse;
import com.brateria.model.PostsSync;
import com.brateria.model.ResetPasswordResponse;
import com.brateria.model.ShareMapResponse;
import com.brateria.model.SharePostMap;
import com.brateria.model.Subscription;
import com.brateria.model.SuccessResponse;
import com.brateria.model.SystemMessage;
import com.brateria.model.SystemMessageButton;
import com.brateria.model.Template;
import com.brateria.model.User;
import com.brateria.model.UserSelf;
import com.brateria.model.map.MapPin;
import com.brateria.model.map.PathVertex;
import com.brateria.model.map.PostMap;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Gives the hand-written (non-reflective) TypeAdapter of each model class that has one. The match
 * is on the exact class, so a subclass (Contact extends User) never gets its parent's adapter.
 */
public class ModelTypeAdapterFactory implements TypeAdapterFactory {

  /**
   * The unchecked cast holds because adapterFor returns an adapter for exactly the raw class of
   * type. For a generic type, only the raw class is compared.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // The model adapters don't handle null themselves: nested models may be absent or JSON null.
    TypeAdapter<?> adapter = adapterFor(type.getRawType(), gson);
    // nullSafe writes null for a null value and returns null on JSON null without calling the
    // wrapped adapter.
    return adapter == null ? null : (TypeAdapter<T>) adapter.nullSafe();
  }

  /**
   * Classes are compared by identity, so interfaces, subclasses and anonymous subclasses fall
   * through to null. Adding a model takes a line here and a nested TypeAdapter whose constructor
   * takes a Gson.
   */
  private static TypeAdapter<?> adapterFor(Class<?> c, Gson gson) {
    // The order of the checks does not matter, because each class can match only one line.
    if (c == AWSSign.class) return new AWSSign.TypeAdapter(gson);
    if (c == Channel.class) return new Channel.TypeAdapter(gson);
    // Contact needs its own line: with exact matching it would otherwise get no custom adapter at
    // all, not User's.
    if (c == Contact.class) return new Contact.TypeAdapter(gson);
    if (c == ContactsHashes.class) return new ContactsHashes.TypeAdapter(gson);
    if (c == ContactsUploadRequest.class) return new ContactsUploadRequest.TypeAdapter(gson);
    if (c == ContactsUploadResponse.class) return new ContactsUploadResponse.TypeAdapter(gson);
    if (c == DeviceResponse.class) return new DeviceResponse.TypeAdapter(gson);
    // It is fully qualified because a plain Error would mean java.lang.Error.
    if (c == com.brateria.model.Error.class) return new com.brateria.model.Error.TypeAdapter(gson);
    if (c == ErrorResponse.class) return new ErrorResponse.TypeAdapter(gson);
    if (c == FavoritesResponse.class) return new FavoritesResponse.TypeAdapter(gson);
    if (c == FbLoginRequest.class) return new FbLoginRequest.TypeAdapter(gson);
    if (c == LoginResponse.class) return new LoginResponse.TypeAdapter(gson);
    if (c == MapPin.class) return new MapPin.TypeAdapter(gson);
    if (c == Message.class) return new Message.TypeAdapter(gson);
    if (c == NotificationsOnOFFResponse.class) return new NotificationsOnOFFResponse.TypeAdapter(gson);
    if (c == Paging.class) return new Paging.TypeAdapter(gson);
    if (c == PathVertex.class) return new PathVertex.TypeAdapter(gson);
    if (c == PhoneResponse.class) return new PhoneResponse.TypeAdapter(gson);
    if (c == Post.class) return new Post.TypeAdapter(gson);
    if (c == PostChannelResponse.class) return new PostChannelResponse.TypeAdapter(gson);
    if (c == PostMap.class) return new PostMap.TypeAdapter(gson);
    if (c == PostSummary.class) return new PostSummary.TypeAdapter(gson);
    if (c == PostsResponse.class) return new PostsResponse.TypeAdapter(gson);
    if (c == PostsSync.class) return new PostsSync.TypeAdapter(gson);
    if (c == ResetPasswordResponse.class) return new ResetPasswordResponse.TypeAdapter(gson);
    if (c == ShareMapResponse.class) return new ShareMapResponse.TypeAdapter(gson);
    if (c == SharePostMap.class) return new SharePostMap.TypeAdapter(gson);
    if (c == Subscription.class) return new Subscription.TypeAdapter(gson);
    if (c == SuccessResponse.class) return new SuccessResponse.TypeAdapter(gson);
    if (c == SystemMessage.class) return new SystemMessage.TypeAdapter(gson);
    if (c == SystemMessageButton.class) return new SystemMessageButton.TypeAdapter(gson);
    if (c == Template.class) return new Template.TypeAdapter(gson);
    if (c == User.class) return new User.TypeAdapter(gson);
    if (c == UserSelf.class) return new UserSelf.TypeAdapter(gson);
    // Collections and primitives also end up here. Gson then builds their adapters itself and
    // calls back into this factory for the element types.
    return null;
  }
}
