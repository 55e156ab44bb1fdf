/*
 * Serializable bean for one picture of a school feed entry. It holds the host and file name, the
 * owning feed id, its own id, a sort position and the time added, exposed through plain getters
 * and setters.
 */
package cn.melraro.nb.data;

import java.io.Serializable;
import java.util.Date;

public class SchoolFeedPic implements Serializable {

    Date addTime;
    /**
     * The int fields start at -1, so -1 marks a value that was never set.
     */
    int feedId = -1;
    int id = -1;
    String picHost;
    String picName;
    int picSort = -1;

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public int getFeedId() {
        return feedId;
    }

    public void setFeedId(int feedId) {
        this.feedId = feedId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPicHost() {
        return picHost;
    }

    public void setPicHost(String picHost) {
        this.picHost = picHost;
    }

    public String getPicName() {
        return picName;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public int getPicSort() {
        return picSort;
    }

    public void setPicSort(int picSort) {
        this.picSort = picSort;
    }

}
