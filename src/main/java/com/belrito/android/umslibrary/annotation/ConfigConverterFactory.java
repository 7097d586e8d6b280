/*
 * A Retrofit converter factory that hands each response body to one of two wrapped factories,
 * chosen by target type. It must be built through create, which fills both converter fields; an
 * instance from the default constructor keeps them null. Request bodies are not overridden, so
 * Retrofit uses other registered factories for them.
 */
package com.belrito.android.umslibrary.annotation;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class ConfigConverterFactory extends Converter.Factory {

    private Converter.Factory xmlConverter = null;
    private Converter.Factory gsonConverter = null;

    // Uses the simplexml converter for ConfigDetailsBean responses
    // and Gson for all other responses
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The check is exact type identity, so a subclass or a generic type such as a List of
        // ConfigDetailsBean goes to Gson.
        return type == ConfigDetailsBean.class ? xmlConverter.responseBodyConverter(type, annotations, retrofit) :
                gsonConverter.responseBodyConverter(type, annotations, retrofit);
    }

    public static Converter.Factory create(Gson gson) {
        ConfigConverterFactory factory = new ConfigConverterFactory();
        factory.xmlConverter = SimpleXmlConverterFactory.create();
        factory.gsonConverter = GsonConverterFactory.create(gson);
        return factory;
    }
}
