/*
 * Parallel per-topic tables for notification subscriptions. The settings screen and the
 * registration service walk them by the same index, so entry i of each array describes the same
 * topic.
 */
package jp.ne.solsario.carpsp.rcccarpsp.fcm;

public class FcmConstants {
    public static final String[] TOPICS =
            {
                    "topic01",
                    "topic02",
                    "topic03",
                    "topic04",
                    "topic05",
                    "topic06",
                    "topic07",
                    "topic08",
                    "topic09"
            };
    /**
     * This is the on/off value used when no preference is stored under the topic key. It must keep
     * the same length and order as TOPICS, or the index loops go out of step.
     */
    public static final Boolean[] DEFAULT =
            {
                    true,   /* topic01 */
                    true,   /* topic02 */
                    true,   /* topic03 */
                    false,  /* topic04 */
                    true,   /* topic05 */
                    true,   /* topic06 */
                    true,   /* topic07 */
                    true,   /* topic08 */
                    true    /* topic09 */
            };
    /**
     * This is a second gate for non-paying users: a topic is subscribed only when both DEFAULT and
     * this entry are true. With these values that leaves topic01, topic02, topic03 and topic08.
     */
    public static final Boolean[] FREE_USE =
            {
                    true,   /* topic01 */
                    true,   /* topic02 */
                    true,   /* topic03 */
                    false,  /* topic04 */
                    false,  /* topic05 */
                    false,  /* topic06 */
                    false,  /* topic07 */
                    true,   /* topic08 */
                    false   /* topic09 */
            };
}
