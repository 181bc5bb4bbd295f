/*
 * Declares callbacks that each receive one JSONObject. Every R-prefixed method shares its name
 * with a P-prefixed request in IGiftProtoApi, but PGetUserInfo, PEnterChannel and PFlowerHandshake
 * have no R counterpart here.
 */
package rc.letshow.api.interfaces;

import org.json.JSONObject;

public interface IGiftProtoCB
{
    public void RApplySingerGuard(JSONObject json);

    public void RDrawLuckyDail(JSONObject json);

    public void RLogActiveUser(JSONObject json);

    public void RAcceptGuardApply(JSONObject json);

    public void RGetSingerGuard(JSONObject json);

    public void RBuyMount(JSONObject json);

    public void RInitMount(JSONObject json);

    public void RChooseMount(JSONObject json);

    /**
     * A single callback covers both PSendFlower overloads; there is no separate reply method for
     * each.
     */
    public void RSendFlower(JSONObject json);

    public void RGetVideoSinger(JSONObject json);

    public void RGetGiftPacket(JSONObject json);

    public void RSendGift(JSONObject json);

    public void RGetFaceBookSharePacket(JSONObject json);

    public void RRefreshEgg(JSONObject json);

    public void RGetLuckySinger(JSONObject json);

    public void RSmashEgg(JSONObject json);

    public void RInitEnv(JSONObject json);

    public void RGetWebSpreadPacket(JSONObject json);

    public void RGetFlowers(JSONObject json);

    public void RGetGuardApplyInfo(JSONObject json);

    public void RUnfollowSinger(JSONObject json);

    public void RGetSingerInfo(JSONObject json);

    public void RGetEggInfo(JSONObject json);

    public void RInitUser(JSONObject json);

    public void RGetRanking(JSONObject json);

    public void RFollowSinger(JSONObject json);

    public void RGetGuardApplyList(JSONObject json);

    public void RGetLuckyDail(JSONObject json);

    /**
     * The B-prefixed methods from here to the end have no request in IGiftProtoApi. BSendGift,
     * BFlower and BFollowSinger are separate entry points from RSendGift, RSendFlower and
     * RFollowSinger.
     */
    public void BHeart(JSONObject json);

    public void BSendGift(JSONObject json);

    public void BBroadcast(JSONObject json);

    public void BFlower(JSONObject json);

    public void BMicOn(JSONObject json);

    public void BFollowSinger(JSONObject json);

    public void BSingerLevelUp(JSONObject json);
}
