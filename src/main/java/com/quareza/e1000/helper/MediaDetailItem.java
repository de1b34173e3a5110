package com.quareza.e1000.helper;

/**
 * 미디어 파일 정보 화면에 표시하는 데이터 항목 구성
 */
public class MediaDetailItem {
    /**
     * Holds a resource id for the title, not the text.
     */
    public int mTitle;
    public String mValue;

    /**
     * 데이터 생성자
     *
     * @param title 항목에 표시하는 타이틀
     * @param value 항목 내부 표시하는 상태값
     */
    public MediaDetailItem(int title, String value) {
        mTitle = title;
        mValue = value;
    }
}
