/*
 * Wraps the face service's HTTP endpoints in one shared client. getInstance builds the
 * Retrofit-backed APIService once and fixes the base URL and credentials for the life of the
 * process. Each public method then packs its arguments, with the credentials, into multipart form
 * parts, obtains a Call, and hands it to sync or async. With no listener the call blocks and its
 * reply text is returned; with a listener the call is queued, null is returned at once, and the
 * reply later reaches the listener. getInstance must run before any request method, since only it
 * creates the instance.
 */
package mobile.ReadFace.net;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import mobile.ReadFace.FaceAnalyze;
import mobile.ReadFace.YMUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NetFaceTrack {

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * client rather than a partly written reference.
     */
    static volatile NetFaceTrack instance;

    private Retrofit retrofit;
    private APIService service;
    private String api_id;
    private String api_secret;

    public static final String MEDIA_TYPE_IMAGE = "image/*";
    public static final String MEDIA_TYPE_TEXT = "text/plain";
    public static final String MEDIA_TYPE_JSON = "application/json;charset=utf-8";
    public static final String MEDIA_TYPE_FORM = "multipart/form-data";

    public static final String ASYNC = "async";


    /**
     * No converter factory is added, so every endpoint yields the raw ResponseBody. Retrofit's
     * builder rejects a base URL whose path does not end in a slash.
     */
    private NetFaceTrack(String url) {
        retrofit = new Retrofit
                .Builder()
                .baseUrl(url)
                .build();
        service = retrofit.create(APIService.class);
    }

    /**
     * The first successful call wins: later calls return the same client and ignore their url,
     * api_id and api_secret, so switching server or account is not possible here. The lock is
     * FaceAnalyze.class, which is shared with any other code that synchronizes on that class.
     */
    public static NetFaceTrack getInstance(String url, String api_id, String api_secret) {
        if (instance == null) {
            synchronized (FaceAnalyze.class) {
                // Checked again under the lock, because another thread may have built the client
                // between the first check and taking the lock.
                if (instance == null) {
                    // Published only once its credentials are set.
                    NetFaceTrack netFaceTrack = new NetFaceTrack(url);
                    netFaceTrack.api_id = api_id;
                    netFaceTrack.api_secret = api_secret;
                    instance = netFaceTrack;
                }
            }
        }
        return instance;
    }

    /**
     * 用于存放 api_id,api_secret
     */
    private Map<String, RequestBody> getNomalMap() {
        // A fresh map per request, so the fields each public method adds never carry over to
        // another request. The callers add only keys other than api_id and api_secret, so no
        // credential is overwritten.
        Map<String, RequestBody> map = new HashMap<>();
        map.put("api_id", RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT), api_id));
        map.put("api_secret", RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT), api_secret));
        return map;
    }

    private APIService getService() {
        return service;
    }

    /**
     * Wraps one form value as a text/plain part, the same type the credentials use.
     */
    private RequestBody sealBody(String str) {
        return RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT), str);
    }

    private String sync(Call<ResponseBody> call) {
        try {
            // execute blocks the calling thread until the reply arrives or the transport fails.
            Response<ResponseBody> response = call.execute();

            // Only 200 yields the body; any other code becomes text. For example, a 404 with the
            // message Not Found returns "code = 404  Not Found", with two spaces, so callers must
            // inspect the string to tell failure from success.
            if (response.code() == 200) {
                // string() reads the whole body into memory and closes it.
                return response.body().string();
            } else {
                return "code = " + response.code() + "  " + response.message();
            }
        } catch (IOException e) {
            // Transport and read failures are printed and fall through to null, so a null from
            // sync means no usable reply.
            e.printStackTrace();
        }
        return null;
    }

    private void async(Call<ResponseBody> call, final ApiListener listener) {
        // Without a listener the request is dropped after logging. The public methods never reach
        // this, because they route a null listener to sync instead.
        if (listener == null) {
            YMUtil.i("listener not be null");
            return;
        }

        // enqueue returns at once; one of the two callbacks below runs later, on the callback
        // thread Retrofit picks for its platform.
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> failedCall, Throwable throwable) {
                // The text joins the throwable's cause and message, so with no cause it begins
                // with "null:".
                listener.onError(throwable.getCause() + ":" + throwable.getMessage());
            }


            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                // Non-200 replies still go to onCompleted, with the same "code = ..." text as
                // sync. Exceptions here, including ones thrown by the listener, are printed and
                // passed to onError.
                try {
                    if (response.code() == 200) {
                        listener.onCompleted(response.body().string());
                    } else {
                        listener.onCompleted("code = " + response.code() + "  " + response.message());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(e.getCause() + ":" + e.getMessage());
                }
            }
        });
    }

    /**
     * 人脸检测
     *
     * @param file      要检测的图片文件
     * @param faceRects 表示是否需要返回人脸框坐标信息
     * @param listener  异步的 callback;如果为空，接口将同步方式调用
     */
    public String faceDetaction(File file, String faceRects, ApiListener listener) {
        // The image is read from the file when the request body is written, so the file must still
        // exist and be readable at that point, not just when this method runs.
        RequestBody filePar = RequestBody.create(MediaType.parse(MEDIA_TYPE_IMAGE), file);
        // Named "file" with the file's own name. APIService gives this part no name of its own, so
        // this is the name the server receives.
        MultipartBody.Part mpart = MultipartBody.Part.createFormData("file", file.getName(), filePar);
        // This endpoint takes named parts instead of getNomalMap, so the credentials and flags are
        // sent here with no media type, unlike the text/plain parts of the other requests.
        // is_capture is always "true".
        Call<ResponseBody> call = getService().faceDetection(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, faceRects),
                RequestBody.create(null, "true"),
                mpart);
        // The same dispatch as every request method: no listener means a blocking call whose reply
        // text is returned; otherwise the call is queued.
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        // Reached only on the queued path, so null here means the reply will arrive through the
        // listener.
        return null;
    }

    /**
     * 1:N的人脸识别，在一个指定分组中识别
     *
     * @param faceId   从检测接口返回的face_id
     * @param groupId  group_id
     * @param listener 异步的 callback, 不设置就同步执行
     */
    public String faceIdentification(String faceId, String groupId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // The face_id comes from an earlier detection reply; the group_id names the group to
        // search.
        map.put("face_id", sealBody(faceId));
        map.put("group_id", sealBody(groupId));
        Call<ResponseBody> call = getService().faceIdentification(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 两个人脸的比对
     *
     * @param faceId    一个返回的face_id
     * @param faceId2   另外一个返回的face_id
     * @param listener  异步的 callback, 不填将同步执行
     */
    public String faceVerificationFace(String faceId, String faceId2, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // Shares its endpoint with faceVerificationPerson, so the keys placed in the map are the
        // only thing telling the two requests apart.
        map.put("face_id", sealBody(faceId));
        map.put("face_id2", sealBody(faceId2));
        Call<ResponseBody> call = getService().faceVerification(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 1:1的人脸比对
     * 给定一个face_id和一个person_id，进行1：1的比对。
     *
     * @param faceId   一个返回的face_id
     * @param personId 要比对的person_id
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String faceVerificationPerson(String faceId, String personId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("face_id", sealBody(faceId));
        // person_id takes the place of face_id2; this key is the only difference from
        // faceVerificationFace.
        map.put("person_id", sealBody(personId));
        Call<ResponseBody> call = getService().faceVerification(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 将一个人添加到一个分组中
     *
     * @param groupId  分组id
     * @param personId 添加到分组的person
     * @param listener 异步的 callback；不填写应答将同步返回
     */
    public String groupsAddPerson(String groupId, String personId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("group_id", sealBody(groupId));
        // The person is sent as person_id next to group_id; both are required by this request's
        // form.
        map.put("person_id", sealBody(personId));
        Call<ResponseBody> call = getService().groupsAddPerson(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }

        // Reached only on the queued path.
        return null;

    }

    /**
     * 新建一个识别分组，然后把人放到该分组中
     *
     * @param personId 新建分组并添加到该分组的 person
     * @param name     分组的名字
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String groupsCreate(String personId, String name, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // Sends the person_id together with the group name in one request.
        map.put("person_id", sealBody(personId));
        map.put("name", sealBody(name));
        Call<ResponseBody> call = getService().groupsCreate(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 删除一个分组
     *
     * @param groupId  要删除的group id
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String groupsDelete(String groupId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // The group id is the only request field besides the credentials.
        map.put("group_id", sealBody(groupId));
        Call<ResponseBody> call = getService().groupsDelete(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 清空一个分组中的所有人
     *
     * @param groupId  要清空的group id
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String groupsEmpty(String groupId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // Sends exactly the same fields as groupsDelete; only the endpoint path differs.
        map.put("group_id", sealBody(groupId));
        Call<ResponseBody> call = getService().groupsEmpty(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 从分组中删除某人
     *
     * @param groupId  person 要从该 group 中删除
     * @param personId 要删除的person
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String groupsRemovePerson(String groupId, String personId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("group_id", sealBody(groupId));
        // Same two fields as groupsAddPerson, sent to the remove endpoint.
        map.put("person_id", sealBody(personId));
        Call<ResponseBody> call = getService().groupsRemovePerson(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 新建一个人员 person
     *
     * @param faceId   一个返回的face_id
     * @param name     人员的名字
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String peopleCreate(String faceId, String name, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // A person is created from a face_id returned by detection, together with a name.
        map.put("face_id", sealBody(faceId));
        map.put("name", sealBody(name));
        Call<ResponseBody> call = getService().peopleCreate(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 人员 person 增加一个人脸
     *
     * @param personId 要加人脸的person_id
     * @param faceId   要为这个人加人脸的face_id
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String peopleAddFace(String personId, String faceId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("person_id", sealBody(personId));
        // Sends the same fields as peopleRemoveFace; only the endpoint decides whether the face is
        // added or removed.
        map.put("face_id", sealBody(faceId));
        Call<ResponseBody> call = getService().peopleAddFace(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 删除某人person的人脸
     *
     * @param personId person id
     * @param faceId   要删除的某人的人脸face_id
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String peopleRemoveFace(String personId, String faceId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("person_id", sealBody(personId));
        // Same two fields as peopleAddFace, sent to the remove endpoint.
        map.put("face_id", sealBody(faceId));
        Call<ResponseBody> call = getService().peopleRemoveFace(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 删除某个person
     *
     * @param personId 要删除的person
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String peopleDelete(String personId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // person_id is the only request field besides the credentials.
        map.put("person_id", sealBody(personId));
        Call<ResponseBody> call = getService().peopleDelete(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        return null;
    }

    /**
     * 清空一个人person的所有记录
     *
     * @param personId 被清空的person
     * @param listener 异步的 callback, 不填将同步执行
     */
    public String peopleEmpty(String personId, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        // Sends exactly the same field as peopleDelete; only the endpoint path differs.
        map.put("person_id", sealBody(personId));
        Call<ResponseBody> call = getService().peopleEmpty(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
        }
        // Reached only on the queued path, so the caller gets the reply through the listener.
        return null;
    }

}
