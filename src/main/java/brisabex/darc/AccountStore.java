/*
 * Holds a list of username/password accounts in memory and round-trips it through JSON text. add
 * keeps usernames unique, while load replaces the whole list with exactly what the JSON holds. The
 * JSON has two levels: an array whose elements are strings, each the JSON text of one account;
 * toJson writes this shape and load expects it.
 */
package brisabex.darc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStore {

    protected List<Account> credentials = new ArrayList<>();

    /**
     * Duplicates are judged by username alone, and a repeat leaves the stored account untouched.
     */
    public AccountStore add(Account account){
        if(find(account.username) == null){
            credentials.add(account);
        }
        return this;
    }

    public AccountStore load(String json) throws JSONException {
        credentials.clear();
        JSONArray ar = new JSONArray(json);
        for (int i=0; i<ar.length(); i++){
            // Each element must be a string holding one account's JSON, not a nested object, or
            // the cast fails.
            String str = (String) ar.get(i);
            Account account = new Account();
            account.fromJson(str);
            credentials.add(account);
        }

        return this;
    }

    /**
     * Linear scan that returns the first account whose username matches, or null when none does.
     */
    public Account find(String username){
        Account acc = null;
        for(Account account : credentials){
            if(account.username.equals(username)){
                acc = account;
                break;
            }
        }
        return acc;
    }

    public String toJson() throws JSONException {
        JSONArray ar = new JSONArray();
        for(int i=0; i<credentials.size(); i++){
            ar.put(i, credentials.get(i).toJson());
        }
        return ar.toString();
    }

    public AccountStore update(Account account){
        Account acc = find(account.username);
        if(acc != null){
           // Only the password is copied, and an unknown username is ignored rather than added.
           acc.password = account.password;
        }
        return this;
    }

    public static class Account{
        public String username, password;

        public Account(){

        }

        public Account(String username, String password){
            this.username = username;
            this.password = password;
        }

        public Account fromJson(String acc) throws JSONException {
            JSONObject jsonObject = new JSONObject(acc);
            this.username = jsonObject.getString("username");
            this.password = jsonObject.getString("password");
            return this;
        }

        public String toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username",username);
            jsonObject.put("password",password);
            return jsonObject.toString();
        }
    }

}
