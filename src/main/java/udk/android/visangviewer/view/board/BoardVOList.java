/*
 * Holds a static BoardVO list shared by all instances; setBoardVOList replaces it, and add appends
 * to whichever list is current.
 */
package udk.android.visangviewer.view.board;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BoardVOList implements Serializable {

	private static final long serialVersionUID = 6119301337047167441L;
	public static List<BoardVO> VOList = new ArrayList<BoardVO>(); 
	
	public List<BoardVO> getBoardVOList() {
		return VOList;
	}

	public static void setBoardVOList(List<BoardVO> boardVOList) {
		BoardVOList.VOList = boardVOList;
	}
	
	public void add(BoardVO boardVO) {
		VOList.add(boardVO);
	}
}
