/*
 * Builds the RecyclerView rows for an incident's tasks: a header with the task count, then one
 * card per task. Approval tasks get a card that lists each approver, and a finished incident shows
 * only a completed card. The constructor reads the task array and completion flag once.
 * getItemViewType picks one of four view types, onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder fills it from the task at the position minus one. buildPerson
 * builds each approver row, one inflated layout per sub-task.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.Task;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Row 0 is a header and rows 1..n show tasks at index position - 1, so the row count is one more
 * than the task count. A completed incident shows one completed card instead.
 */
public class ProcessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "ProcessAdapter";
	private Context mContext;
	private List<Task> mItems;
	/**
	 * When true, every row index collapses to the single completed card and the task list is not
	 * displayed.
	 */
	private boolean isCompleted = false;
	/**
	 * Values returned by getItemViewType and matched in onCreateViewHolder; onBindViewHolder then
	 * dispatches on the holder class rather than on these values.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_TASK = 1;
	private static final int VIEW_TYPE_TASK_APPROVAL = 2;
	private static final int VIEW_TYPE_TASK_COMPLETED = 3;

	/**
	 * The completion flag is copied here, so the row count and view types follow the incident's
	 * state at construction.
	 */
	public ProcessAdapter(Context context, Incident task) {
		// Arrays.asList wraps the array in a fixed-size list backed by it, so the adapter sees the
		// array's entries but tasks cannot be added or removed through the list.
		mItems = Arrays.asList(task.getTasks());

		mContext = context;
		isCompleted = task.isCompleted();

	}

	@Override
	public int getItemCount() {
		// The extra row is the header, so an empty task list still shows one row. A completed
		// incident shows only the one completed card.
		return isCompleted ? 1 : mItems.size()  + 1;
	}

	@Override
	public int getItemViewType(int position) {

		// Checked before the position test, so a completed incident's single row uses the
		// completed layout.
		if(isCompleted)
		{
			return VIEW_TYPE_TASK_COMPLETED;
		}
		else if(position == 0)
		{
			return VIEW_TYPE_HEADER;
		}
		
		
		// Row 1 maps to task 0, e.g. with 3 tasks, rows 1 to 3 read indexes 0 to 2.
		Task task = mItems.get(position - 1);

		// Fails only for a null entry, which then gets the header type.
		if(task instanceof Task)
		{
			if(task.isApprovalTask())
			{
				return VIEW_TYPE_TASK_APPROVAL; //type Approval
			}
			else
			{
				return VIEW_TYPE_TASK; //type task
			}
		}
		else
		{
			return VIEW_TYPE_HEADER;
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;

		if(viewType == VIEW_TYPE_HEADER)
		{
			// The cast needs the root view of task_header_view to be a TextView.
			TextView taskHeader = (TextView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.task_header_view, parent, false);
			
			return new HeaderViewHolder(taskHeader);
		}
		else if(viewType == VIEW_TYPE_TASK)
		{
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_task_card, parent, false);

			return new TaskViewHolder(v);
		}
		else if(viewType == VIEW_TYPE_TASK_APPROVAL)
		{
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_approve_task_card, parent, false);

			return new ApproveTaskViewHolder(v);
		}	
		else if(viewType == VIEW_TYPE_TASK_COMPLETED)
		{
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.task_completed_view, parent, false);

			return new CompletedViewHolder(v);
		}

		// Reached only for a view type outside the four constants.
		return null;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// -1 because first position is for the header
		if (holder instanceof TaskViewHolder) {
			TaskViewHolder taskHolder = (TaskViewHolder) holder;
			Task task = mItems.get(position - 1);		

			taskHolder.taskType.setText(mContext.getString(R.string.task_title));
			taskHolder.taskTitle.setText(task.getName());
			
			// The due-days string is shown as is; an empty value clears the text so a recycled
			// card doesn't keep an earlier task's due date.
			if(!TextUtils.isEmpty(task.getDue_days()))
			{
				try
				{
					taskHolder.taskDue.setText("Due in "+task.getDue_days() + " day(s)");
				}
				catch(NumberFormatException nbf)
				{
					ErrorHandler.getInstance().log(TAG, "Fail to convert Approval_condition");
				}
			}
			else
			{
				taskHolder.taskDue.setText("");
			}
			
			// Visibility is set in both branches because holders are reused across tasks.
			if(TextUtils.isEmpty(task.getDescription()))
			{
				taskHolder.taskDesc.setVisibility(View.GONE);
			}
			else
			{
				taskHolder.taskDesc.setVisibility(View.VISIBLE);
				taskHolder.taskDesc.setText(task.getDescription());
			}

			if(task.getAssignee() != null)
			{	
				taskHolder.assigneeName.setVisibility(View.VISIBLE); 
				taskHolder.assigneeLabel.setVisibility(View.VISIBLE); 
				taskHolder.assigneeImg.setVisibility(View.VISIBLE);

				taskHolder.assigneeName.setText(task.getAssignee().getName());
				taskHolder.assigneeLabel.setText(mContext.getString(R.string.assigned_task));

				// is_user is a string, so only the exact text "true" picks the person placeholder;
				// anything else, including null, is rendered as a group.
				if(task.getAssignee().is_user() != null && task.getAssignee().is_user().equals("true"))
				{
					Utils.renderAvatar(task.getAssignee().getAvatar(), taskHolder.assigneeImg, taskHolder.assigneeGroupImg, taskHolder.initials, R.drawable.ic_person, false);
				}
				else
				{
					Utils.renderAvatar(task.getAssignee().getAvatar(), taskHolder.assigneeImg, taskHolder.assigneeGroupImg, taskHolder.initials, R.drawable.icon_group, true);
				}
			}
			else
			{
				taskHolder.assigneeName.setVisibility(View.GONE); 
				taskHolder.assigneeLabel.setVisibility(View.GONE); 
				taskHolder.assigneeImg.setVisibility(View.GONE);
			}

		}
		else if (holder instanceof ApproveTaskViewHolder) {
			final ApproveTaskViewHolder approveHolder = (ApproveTaskViewHolder) holder;
			Task task = mItems.get(position - 1);
			
			approveHolder.taskType.setText(mContext.getString(R.string.approval_task_title));
			approveHolder.taskTitle.setText(task.getName());

			if(TextUtils.isEmpty(task.getDescription()))
			{
				approveHolder.taskDesc.setVisibility(View.GONE);
			}
			else
			{
				approveHolder.taskDesc.setVisibility(View.VISIBLE);
				approveHolder.taskDesc.setText(task.getDescription());
			}
			
			if(!TextUtils.isEmpty(task.getDue_days()))
			{
				try
				{
					approveHolder.taskDue.setText("Due in "+task.getDue_days() + " day(s)");
				}
				catch(NumberFormatException nbf)
				{
					ErrorHandler.getInstance().log(TAG, "Fail to convert Approval_condition");
				}
			}
			else
			{
				approveHolder.taskDue.setText("");
			}
			
			// Condition codes 1, 2 and 3 select the three approval-rule texts; other numbers keep
			// whatever text the view already had, and non-numeric values are logged.
			if(!TextUtils.isEmpty(task.getApproval_condition()))
			{
				approveHolder.taskApproveTitle.setVisibility(View.VISIBLE);
				try
				{
					switch(Integer.parseInt(task.getApproval_condition()))
					{
					case 1:
						approveHolder.taskApproveTitle.setText(mContext.getString(R.string.Only_one_approver_required));
						break;
					case 2:
						approveHolder.taskApproveTitle.setText(mContext.getString(R.string.All_approvers_required));
						break;
					case 3:
						approveHolder.taskApproveTitle.setText(mContext.getString(R.string._50_or_more_approvers_required));
						break;	
					}
				}
				catch(NumberFormatException nbf)
				{
					ErrorHandler.getInstance().log(TAG, "Fail to convert Approval_condition");
				}
			}
			else
			{
				approveHolder.taskApproveTitle.setVisibility(View.GONE);
			}
			
			if(task.getTasks() != null)
			{
				// Clears the approver rows from the holder's earlier binding before adding one row
				// per sub-task, so a recycled card doesn't accumulate people.
				approveHolder.approvalLayout.removeAllViewsInLayout();

				for(Task subTask : task.getTasks())
				{
					LinearLayout view = buildPerson(subTask);
					approveHolder.approvalLayout.addView(view);
				}
			}

		}
		else if (holder instanceof HeaderViewHolder) {

			HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
			// Counts every task in the list, e.g. 3 tasks give "3 " followed by the open_task
			// string.
			headerHolder.taskHeader.setText(mItems.size() + " "+mContext.getString(R.string.open_task));

		}
		else if (holder instanceof CompletedViewHolder) {

		}

	}

	/**
	 * Takes an adapter position, not a task index; position 0 is the header and has no task behind
	 * it.
	 */
	public Task getItem(int position) {
		return mItems.get(position-1);
	}

	private LinearLayout buildPerson(Task subTask)
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated without a parent; the caller adds the returned row to the approval layout.
		LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.approve_task_person, null, false);

		// A sub-task with neither an assignee nor an assignee id still yields a row, just hidden,
		// so the caller can add every row unconditionally.
		if(subTask.getAssignee() == null && subTask.getAssignee_id() == null)
		{
			linear.setVisibility(View.GONE);
			return linear;
		}
		
		TextView assigneeName = (TextView)linear.findViewById(R.id.assigneeName);
		TextView assigneeLabel = (TextView)linear.findViewById(R.id.assigneeLabel);
		RoundedImageView assigneeImg = (RoundedImageView)linear.findViewById(R.id.assigneeImg);
		ImageView assigneeAvatar = (ImageView)linear.findViewById(R.id.groupImage);
		TextView responseLabel = (TextView)linear.findViewById(R.id.responseLabel);
		TextView initials = (TextView)linear.findViewById(R.id.initials);
		
		assigneeName.setTypeface(Utils.getFontRegular());
		assigneeLabel.setTypeface(Utils.getFontRegular());
		initials.setTypeface(Utils.getFontRegular());
		responseLabel.setTypeface(Utils.getFontLight());

		if(TextUtils.isEmpty(subTask.getResponse()))
		{
			responseLabel.setVisibility(View.GONE);
		}
		else
		{
			responseLabel.setText(subTask.getResponse());
		}
		
		// The three checks run in order and later ones overwrite: declined beats approved, and an
		// empty completed_at shows pending regardless of the other two. A completed sub-task with
		// neither date keeps the layout's default label.
		if(!TextUtils.isEmpty(subTask.getConfirmed_at()))
		{
			assigneeLabel.setText(mContext.getString(R.string.approved_task));
		}
		
		if(!TextUtils.isEmpty(subTask.getRejected_at()))
		{
			assigneeLabel.setText(mContext.getString(R.string.declined_task));
		}

		if(TextUtils.isEmpty(subTask.getCompleted_at()))
		{
			assigneeLabel.setText(mContext.getString(R.string.pending_task));
		}
		
		if(subTask.getAssignee() != null)
		{
			assigneeName.setText(subTask.getAssignee().getName());
			
			// Same rule as the task card: only the string "true" counts as a user.
			if(subTask.getAssignee().is_user() != null && subTask.getAssignee().is_user().equals("true"))
			{
				Utils.renderAvatar(subTask.getAssignee().getAvatar(), assigneeImg, assigneeAvatar, initials, R.drawable.ic_person, false);
			}
			else
			{
				Utils.renderAvatar(subTask.getAssignee().getAvatar(), assigneeImg,assigneeAvatar, initials, R.drawable.icon_group, true);
			}
		}
		else if(!TextUtils.isEmpty(subTask.getAssignee_id()))
		{
			// Non-positive ids stand for roles relative to the incident
			String name = "";
			try
			{
				// Unlisted numbers, including positive ids, leave the name empty; a non-numeric id
				// skips setText and keeps the layout's text.
				switch(Integer.parseInt(subTask.getAssignee_id()))
				{
				case 0:
					name = mContext.getString(R.string.Incident_Assignee);
					break;
				case -1:
					name = mContext.getString(R.string.Incident_Requester);
					break;
				case -2:
					name = mContext.getString(R.string.Incident_Requester_Manager);
					break;
				case -3:
					name = mContext.getString(R.string.Incident_Assignee_Manager);
					break;
				case -4:
					name = mContext.getString(R.string.Incident_Requester_Site_Manager);
					break;
				case -5:
					name = mContext.getString(R.string.Incident_Assignee_Manager_Manager);
					break;
				case -6:
					name = mContext.getString(R.string.Incident_Requester_Manager_Manager);
					break;
				}
				
				assigneeName.setText(name);
			}
			catch(NumberFormatException nbf)
			{
				
			}
		}

		return linear;

	}

	/**
	 * The header layout's root is itself the TextView, so the holder keeps the item view directly.
	 */
	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		protected TextView taskHeader;

		public HeaderViewHolder(TextView view) {
			super(view);
			taskHeader = view;
			this.taskHeader.setTypeface(Utils.getFontRegular());
		}
	}
	
	/**
	 * onBindViewHolder binds nothing for this holder; the card shows its layout's text with the
	 * fonts set here.
	 */
	public class CompletedViewHolder extends RecyclerView.ViewHolder {
		protected TextView completedHeader;
		protected TextView completedDesc;
		

		public CompletedViewHolder(View view) {
			super(view);
			completedHeader = (TextView)view.findViewById(R.id.taskCompletedTitle);
			completedDesc = (TextView)view.findViewById(R.id.taskCompletedDesc);
			
			completedHeader.setTypeface(Utils.getFontRegular());
			completedDesc.setTypeface(Utils.getFontLight());
		}
	}

	public class TaskViewHolder extends RecyclerView.ViewHolder {
		protected TextView taskType;
		protected TextView taskDue;
		protected TextView taskTitle;
		protected TextView taskDesc;
		protected TextView assigneeName;
		protected TextView assigneeLabel;
		protected RoundedImageView assigneeImg;
		protected ImageView assigneeGroupImg;
		protected TextView initials;

		public TaskViewHolder(View view) {
			super(view);
			// The type and due-date views are looked up inside the topLine container, so
			// fragment_task_card must nest them there.
			RelativeLayout topLayout = (RelativeLayout)view.findViewById(R.id.topLine);

			taskType = (TextView)topLayout.findViewById(R.id.taskType);
			taskDue = (TextView)topLayout.findViewById(R.id.dueDate);
			taskTitle = (TextView)view.findViewById(R.id.taskTitle);
			taskDesc = (TextView)view.findViewById(R.id.taskDesc);
			assigneeName = (TextView)view.findViewById(R.id.assigneeName);
			assigneeLabel = (TextView)view.findViewById(R.id.assigneeLabel);
			assigneeImg = (RoundedImageView)view.findViewById(R.id.assigneeImg);
			assigneeGroupImg = (ImageView)view.findViewById(R.id.groupImage);
			initials = (TextView)view.findViewById(R.id.initials);

			assigneeName.setTypeface(Utils.getFontRegular());
			assigneeLabel.setTypeface(Utils.getFontRegular());
			taskDue.setTypeface(Utils.getFontRegular());
			taskType.setTypeface(Utils.getFontRegular());
			taskTitle.setTypeface(Utils.getFontRegular());
			taskDesc.setTypeface(Utils.getFontRegular());
			initials.setTypeface(Utils.getFontRegular());
		}
	}
	
	public class ApproveTaskViewHolder extends RecyclerView.ViewHolder {
		protected TextView taskType;
		protected TextView taskDue;
		protected TextView taskTitle;
		protected TextView taskDesc;
		protected TextView taskApproveTitle;
		protected LinearLayout approvalLayout;

		public ApproveTaskViewHolder(View view) {
			super(view);
			// Same lookup as the task card, within the topLine container of
			// fragment_approve_task_card.
			RelativeLayout topLayout = (RelativeLayout)view.findViewById(R.id.topLine);

			taskType = (TextView)topLayout.findViewById(R.id.taskType);
			taskDue = (TextView)topLayout.findViewById(R.id.dueDate);
			taskTitle = (TextView)view.findViewById(R.id.taskTitle);
			taskDesc = (TextView)view.findViewById(R.id.taskDesc);
			taskApproveTitle = (TextView)view.findViewById(R.id.taskApproveTitle);
			approvalLayout = (LinearLayout)view.findViewById(R.id.approvalLayout);


			taskApproveTitle.setTypeface(Utils.getFontRegular());
			taskDue.setTypeface(Utils.getFontRegular());
			taskType.setTypeface(Utils.getFontRegular());
			taskTitle.setTypeface(Utils.getFontRegular());
			taskDesc.setTypeface(Utils.getFontRegular());

		}
	}

}
