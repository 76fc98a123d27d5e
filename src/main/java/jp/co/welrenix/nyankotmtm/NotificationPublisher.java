package jp.co.welrenix.nyankotmtm;

/**
 * This package's alarm receiver: it posts the notification the same way as newjapan's.
 */
public class NotificationPublisher extends jp.co.welrenix.newjapan.NotificationPublisher {
}
