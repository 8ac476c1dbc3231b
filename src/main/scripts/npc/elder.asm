; The elder of the town: asks with a choice (toSelectSay) and answers it (say, two pages). Shown
; the way, he walks to the side (moveTo, in pixels) and back (setRoute); the script waits for each.
func touch 1
	callapi faceToPlayer
	push "长老：年轻人，要我给你指路吗？"
	push "不用,好"
	callapi main.toSelectSay
	callapi main.getSelect
	mov L0, R
	jne L0, 1, @alone
	push 2
	push 2
	callapi setSpeed
	push 120
	push 160
	callapi moveTo
	push "长老：从这里往北走到镇子的北墙，再沿着墙往东走，就能看到通往野外的门。野外有很多怪物，出门以前要准备好药水，遇到危险就回到镇上来。"
	push 1
	push 0
	callapi main.say
	push "L2"
	push 1                          ; wait for the end
	push 1                          ; relative
	push 0                          ; then face up
	callapi setRoute
	jmp @end
alone:
	push "长老：那你自己小心。"
	push 1
	push 0
	callapi main.say
end:
	callapi backToPlayer
	callapi main.return             ; the talk is over: the player has control again
	ret
