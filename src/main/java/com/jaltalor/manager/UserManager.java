/*
 * Declares the game's account requests: login, switching user, opening the user center, logout,
 * and reporting the game role. Each request except updateGameUserInfo takes a handler whose
 * event-driven callbacks receive the outcome. updateGameUserInfo instead passes a GameUserInfo
 * that the game has filled in through its setters.
 */
package com.jaltalor.manager;

import android.app.Activity;

import com.jaltalor.entity.BalaceInfo;
import com.jaltalor.event.handler.SwitchUserHandler;
import com.jaltalor.event.handler.UserInfoHandler;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.event.handler.UserLogoutHandler;

import java.io.Serializable;
import java.util.Map;

/**
 * The game's account requests; outcomes reach the handlers as events.
 */
public interface UserManager {

    public void requestLogin(Activity activity, UserLoginHandler handler);

    /**
     * The switch is reported as a UserLogoutEvent, which reaches UserLogoutHandler callbacks;
     * SwitchUserHandler declares none.
     */
    public void requestSwitchUser(Activity activity, SwitchUserHandler handler);

    public void requestUserCenter(Activity activity, UserInfoHandler handler);

    /**
     * Unlike the other account requests, this one takes no Activity.
     */
    public void requestLogout(UserLogoutHandler handler);

    /**
     * Takes no handler, so nothing reports whether the update succeeded.
     */
    public void updateGameUserInfo(GameUserInfo gameUserInfo);

    /**
     * The game's role as reported by the game. type: 1 enter server, 2 role upgrade,
     * 3 create role.
     */
    public static class GameUserInfo implements Serializable {

        /**
         * Every field except balance is a String, so numbers such as the level or power are passed
         * as text.
         */
        private String gameUserId;
        private String gameUserName;
        private String gameServerId;
        private String gameServerName;
        private String gameUserLevel;
        private String gameRoleCreateAt;
        private String gameUserVipLevel;
        private String type;
        private String power;
        // Balance per currency key, such as "diamond" or "gold".
        private Map<String, BalaceInfo> balance;

        public String getGameUserId() {
            return gameUserId;
        }

        public void setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
        }

        public String getGameUserName() {
            return gameUserName;
        }

        public void setGameUserName(String gameUserName) {
            this.gameUserName = gameUserName;
        }

        public void setGameServerId(String gameServerId) {
            this.gameServerId = gameServerId;
        }

        public void setGameServerName(String gameServerName) {
            this.gameServerName = gameServerName;
        }

        public String getGameUserLevel() {
            return gameUserLevel;
        }

        public void setGameUserLevel(String gameUserLevel) {
            this.gameUserLevel = gameUserLevel;
        }

        public void setGameRoleCreateAt(String gameRoleCreateAt) {
            this.gameRoleCreateAt = gameRoleCreateAt;
        }

        public void setGameUserVipLevel(String gameUserVipLevel) {
            this.gameUserVipLevel = gameUserVipLevel;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getPower() {
            return power;
        }

        public void setPower(String power) {
            this.power = power;
        }

        public Map<String, BalaceInfo> getBalance() {
            return balance;
        }

        /**
         * Stores the given map itself, not a copy, so later changes to it show through getBalance.
         * Serializing fails with NotSerializableException if the map or a BalaceInfo in it is not
         * serializable.
         */
        public void setBalance(Map<String, BalaceInfo> balance) {
            this.balance = balance;
        }
    }
}
