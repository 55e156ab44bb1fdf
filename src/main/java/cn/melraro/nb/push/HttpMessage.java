/*
 * Holds one push record as returned by the push-message endpoint, parsed with Gson. Which model
 * fields are filled depends on type. The content map carries string values such as "answerId",
 * "questionId" and "userName", and message carries XMPP XML for system notices.
 */
package cn.melraro.nb.push;

import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.TalkerAnswer;
import cn.melraro.nb.data.TalkerAnswerReply;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.commentReply;
import cn.melraro.nb.data.skillComment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashMap;

public class HttpMessage {
    public User answerUserModel;
    public User commentUserModel;
    public TalkerAnswer answerModel;
    public User questionUserModel;
    public NewQuestion questionModel;
    public TalkerAnswerReply replyModel;
    public User replyUserModel;
    public int id;
    public Date addTime;
    public long longTime;

    public User userModel;
    public User skillUserModel;
    public Skill skillModel;
    public skillComment skillCommentModel;
    public commentReply commentReplyModel;

    public String type;
    public String message;
    /**
     * Values are read by key and cast to String; a missing key yields null.
     */
    public HashMap<String,String> content;


    /**
     * Parses with the "yyyy-MM-dd HH:mm:ss" pattern for addTime, the same one AndroidNotify uses
     * when re-serializing records.
     */
    public static HttpMessage fromJson(String jsonString) {
        Gson g = new GsonBuilder().
                setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        HttpMessage api = g.fromJson(jsonString, HttpMessage.class);
        return api;
    }
}
