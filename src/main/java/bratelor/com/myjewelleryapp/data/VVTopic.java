/*
 * Holds a review topic's ID, title and sub-text, which are set once at construction and read
 * through getters.
 */
package bratelor.com.myjewelleryapp.data;

public class VVTopic {

    int topicID;
    String topicTitle;
    String topicSubText;

    public VVTopic(int topicID, String topicTitle, String topicSubText){
        this.topicID = topicID;
        this.topicTitle = topicTitle;
        this.topicSubText = topicSubText;
    }

    public int getTopicID(){
        return this.topicID;
    }

    public String getTopicTitle(){
        return this.topicTitle;
    }

    public String getTopicSubText(){
        return this.topicSubText;
    }
}
