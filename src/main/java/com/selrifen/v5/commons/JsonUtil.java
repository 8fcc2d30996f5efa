package com.selrifen.v5.commons;

import android.text.TextUtils;

import com.selrifen.v5.model.CountryCode;
import com.selrifen.v5.model.PackagesModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads API answers into JSON and models.
 */
public class JsonUtil {

    /** The body as JSON, or null when there is no body or it is not JSON. */
    public static JSONObject getResponseData(Response<ResponseBody> response) {
        if (response == null || response.body() == null) {
            return null;
        }
        try {
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The "data" array of {"country","code"}. */
    public static List<CountryCode> parseCountryCode(JSONObject json) throws JSONException {
        List<CountryCode> list = new ArrayList<>();
        JSONArray data = json.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            String country = item.getString("country");
            String code = item.getString("code");
            list.add(new CountryCode(country + " (" + code + ")", code, country));
        }
        return list;
    }

    /** The "packages" array; only the package with packageID when one is given. */
    public static List<PackagesModel> parsePackages(JSONObject json, String packageID) throws JSONException {
        List<PackagesModel> list = new ArrayList<>();
        JSONArray packages = json.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.getJSONObject(i);
            String id = item.getString("package_id");
            if (TextUtils.isEmpty(packageID) || packageID.equals(id)) {
                list.add(new PackagesModel(id, item.getString("name"), item.getString("price"),
                        item.getString("amount"), item.getString("image")));
            }
        }
        return list;
    }
}
