/*
 * Supplies the page list from the pages string-array resource and the default page width parsed
 * from the width string resource.
 */
package uk.co.alrotro.android.pbook.bang;

import uk.co.alrotro.android.pbook.GenericPictureBookAndroidActivity;

public class PictureBookAndroidActivity extends GenericPictureBookAndroidActivity {

  public String[] getPages() {
    return getResources().getStringArray(R.array.pages);
  }
  
  public int getPageWidth(){
    return Integer.parseInt(getResources().getString(R.string.width));
  }

}
