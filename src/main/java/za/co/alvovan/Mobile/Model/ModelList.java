/*
 * A named list of models that can be stored in a cache. The name is the cache id, and the contents
 * are written as JSON bytes. They are read back by parsing a JSON array and rebuilding each
 * element with Model.newInstance.
 */
package za.co.alvovan.Mobile.Model;

import androidx.util.cache.Cacheable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ModelList extends ArrayList<Model> implements Cacheable {

    private static final long serialVersionUID = -2530479393933641794L;

    private String name;

    public static ModelList fromList(String name, List<Model> list) {
        ModelList modelList = new ModelList(name);
        modelList.addAll(list);
        return modelList;
    }

    public ModelList() {}

    public ModelList(String name) {
        this.name = name;
    }

    @Override
    public String getCacheId() {
        return name;
    }

    @Override
    public Date getCacheDateTime() {
        // The cache time is the moment of the call rather than a stored value, so it differs on
        // each call.
        return new Date();
    }

    @Override
    public byte[] toByteArray() {
        return (new Gson()).toJson(this).getBytes();
    }

    @Override
    public Cacheable fromByteArray(byte[] byteArray) {
        // The result takes this instance's name, not one read from the bytes. Each array element
        // must be a JSON object, or getAsJsonObject throws.
        ModelList modelList = new ModelList(name);
        JsonParser jsonParser = new JsonParser();
        JsonArray jsonArray = jsonParser.parse(new String(byteArray)).getAsJsonArray();
        for (int i=0; i<jsonArray.size(); i++) {
            modelList.add(Model.newInstance(jsonArray.get(i).getAsJsonObject()));
        }
        return modelList;
    }

    @Override
    public Date getExpiryDateTime() {
        return null;
    }

}
