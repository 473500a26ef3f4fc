/*
 * Declares the face service's endpoints for Retrofit, which generates the implementation. Each
 * method posts a multipart form to a path from NetApiConfig, resolved against the client's base
 * URL, and returns an unexecuted Call whose raw body the caller reads. NetFaceTrack builds the
 * parts and decides whether each Call is executed or enqueued.
 */
package mobile.ReadFace.net;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface APIService {

    /**
     * The only endpoint with fixed named parts. The unnamed file part must be a
     * MultipartBody.Part, which carries its own form name and file name.
     */
    @Multipart
    @POST(NetApiConfig.Face_Detection)
    Call<ResponseBody> faceDetection(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("face_rects") RequestBody face_rects,
            @Part("is_capture") RequestBody is_capture,
            @Part MultipartBody.Part file);

    /**
     * Every key in the map becomes a form field name, so the map must already hold api_id and
     * api_secret alongside the request's own fields.
     */
    @Multipart
    @POST(NetApiConfig.Face_Identification)
    Call<ResponseBody> faceIdentification(
            @PartMap Map<String, RequestBody> map);

    /**
     * Serves both face-to-face and face-to-person comparison; only the keys placed in the map
     * differ.
     */
    @Multipart
    @POST(NetApiConfig.Face_Verification)
    Call<ResponseBody> faceVerification(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.Groups_Create)
    Call<ResponseBody> groupsCreate(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.Groups_Add_Person)
    Call<ResponseBody> groupsAddPerson(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.Groups_Delete)
    Call<ResponseBody> groupsDelete(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.Groups_Empty)
    Call<ResponseBody> groupsEmpty(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.Groups_Remove_Person)
    Call<ResponseBody> groupsRemovePerson(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.People_Create)
    Call<ResponseBody> peopleCreate(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.People_Add_Face)
    Call<ResponseBody> peopleAddFace(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.People_Remove_Face)
    Call<ResponseBody> peopleRemoveFace(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.People_Delete)
    Call<ResponseBody> peopleDelete(
            @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST(NetApiConfig.People_Empty)
    Call<ResponseBody> peopleEmpty(
            @PartMap Map<String, RequestBody> map);


}
