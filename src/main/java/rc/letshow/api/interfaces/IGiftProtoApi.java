/*
 * Declares the outgoing calls for gifts, flowers, rankings, eggs, lucky dials, guards and mounts.
 * Most of them take boxed Integer arguments, so null can be passed, while the three mount methods
 * take a primitive int.
 */
package rc.letshow.api.interfaces;

public interface IGiftProtoApi
{
    public void PInitUser();

    public void PGetRanking(Integer rtype);

    public void PGetLuckySinger();

    public void PGetGiftPacket();

    public void PInitEnv(Integer env);

    public void PGetUserInfo();

    public void PRefreshEgg(Integer eid);

    public void PDrawLuckyDail();

    public void PFollowSinger(Integer sid, Integer uid);

    public void PUnfollowSinger(Integer sid, Integer uid);

    public void PEnterChannel();

    public void PGetFlowers(Integer sid, Integer uid, Integer flowerid);

    public void PSendFlower(Integer toid, Integer sid, Integer num);

    /**
     * Takes sid as a String, unlike the Integer sid used by the follow, flower and gift calls.
     */
    public void PSmashEgg(String sid);

    public void PSendGift(Integer sid, Integer uid, Integer dt);

    public void PGetFaceBookSharePacket();

    public void PGetLuckyDail();

    public void PGetWebSpreadPacket();

    public void PFlowerHandshake();

    public void PLogActiveUser();

    /**
     * Overloads the three-argument PSendFlower with a single flower id.
     */
    public void PSendFlower(Integer flowerid);

    public void PGetGuardApplyInfo();

    public void PGetSingerGuard();

    public void PGetSingerInfo();

    public void PGetGuardApplyList();

    public void PApplySingerGuard(Integer tcs);

    public void PAcceptGuardApply(Integer sid);

    public void PGetVideoSinger();

    public void PGetEggInfo();

    public void PInitMount(int uid);

    public void PChooseMount(int mid);

    public void PBuyMount(int mid, int tc);
}
