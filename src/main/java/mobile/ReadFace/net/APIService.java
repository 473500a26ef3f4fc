package mobile.ReadFace.net;

import java.util.Map;

import l.a0;
import l.c0;
import l.v;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Every endpoint is a multipart POST to a path from NetApiConfig, resolved against the base URL
 * given to Retrofit. Each returned Call is run only once by NetFaceTrack, either blocking or
 * enqueued.
 */
public interface APIService {

    /**
     * Detection is the only request carrying a file, so its credentials and flags are declared as
     * named parts instead of a map.
     */
    @Multipart
    @POST(NetApiConfig.Face_Detection)
    Call<c0> faceDetection(
            @Part("api_id") a0 api_id,
            @Part("api_secret") a0 api_secret,
            @Part("face_rects") a0 face_rects,
            @Part("is_capture") a0 is_capture,
            @Part v.a_2 file);

    /**
     * Map keys become the part names, so each map must already hold api_id and api_secret.
     */
    @Multipart
    @POST(NetApiConfig.Face_Identification)
    Call<c0> faceIdentification(
            @PartMap Map<String, a0> map);

    /**
     * Shared by face-to-face and face-to-person comparison; the two maps differ only in their
     * second key.
     */
    @Multipart
    @POST(NetApiConfig.Face_Verification)
    Call<c0> faceVerification(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.Groups_Create)
    Call<c0> groupsCreate(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.Groups_Add_Person)
    Call<c0> groupsAddPerson(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.Groups_Delete)
    Call<c0> groupsDelete(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.Groups_Empty)
    Call<c0> groupsEmpty(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.Groups_Remove_Person)
    Call<c0> groupsRemovePerson(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.People_Create)
    Call<c0> peopleCreate(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.People_Add_Face)
    Call<c0> peopleAddFace(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.People_Remove_Face)
    Call<c0> peopleRemoveFace(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.People_Delete)
    Call<c0> peopleDelete(
            @PartMap Map<String, a0> map);

    @Multipart
    @POST(NetApiConfig.People_Empty)
    Call<c0> peopleEmpty(
            @PartMap Map<String, a0> map);


}
